/*
 * Keys cached lookups by hostname, with equality given by the data class.
 */
package com.alravo.core.utils

data class CacheKey(val hostname: String)
