package com.alravo.core.utils.semver

/**
 * Declared from least to most detail shown.
 */
object Semver {
    /** How much of a version its text shows. */
    enum class Style {
        COMPACT,
        COMPARABLE,
        FULL,
    }
}
