package com.alravo.core.dash

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Returns an empty [StringWriter] into which the caller can print this
 * exception's stack trace.
 */
fun Exception.getStackTraceWriter(str: String): StringWriter = StringWriter()

/** Gives the writer a stack trace is printed into. */
object ExceptionPrinter {
    fun stackTraceWriter(e: Exception, str: String = ""): StringWriter = e.getStackTraceWriter(str)

    fun prepareWriter(e: Exception, str: String): StringWriter = e.getStackTraceWriter(str)
}

/** Prints an exception's stack trace into a writer and gives the text. */
object ExceptionFormatter {
    fun format(writer: StringWriter, e: Throwable): String {
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
