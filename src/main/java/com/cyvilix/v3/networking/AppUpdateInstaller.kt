package com.cyvilix.v3.networking

/**
 * Name depends only on versionCode, so version 42 always maps to "cyvilix-42.part.apk".
 */
internal fun updatePartialFileName(versionCode: Int): String =
    "cyvilix-$versionCode.part.apk"
