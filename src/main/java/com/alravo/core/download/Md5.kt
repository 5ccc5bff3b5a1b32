package com.alravo.core.download

/** The lowercase hex MD5 of this text. */
fun String.md5(): String = Md5Hex.md5(this)
