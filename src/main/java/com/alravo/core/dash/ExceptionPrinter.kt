package com.alravo.core.dash

import java.io.StringWriter

/**
 * Returns an empty [StringWriter] into which the caller can print this
 * exception's stack trace.
 */
fun Exception.getStackTraceWriter(str: String): StringWriter = StringWriter()
