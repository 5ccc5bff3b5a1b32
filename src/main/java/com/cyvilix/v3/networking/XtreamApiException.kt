package com.cyvilix.v3.networking

import java.io.IOException

/**
 * A failed panel request. [messageRes] is the string the user is shown: one of the
 * xtream_error_* strings, or add_xtream_auth_failed when the panel refuses the account. Code
 * with a Context rethrows it with that string as the message, which callers show.
 */
class XtreamApiException(
    val messageRes: Int,
    cause: Throwable? = null,
    message: String? = cause?.toString(),
) : IOException(message, cause)
