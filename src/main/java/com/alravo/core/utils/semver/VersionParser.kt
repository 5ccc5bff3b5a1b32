/*
 * Turns a version string into a SemanticVersion and accepts loose forms: a missing minor or patch
 * defaults to "0", and allowed text before the first digit run is skipped, so "v1.2" gives 1.2.0.
 * Each step consumes its match from the front of nonVersion, so the regexes must run in this
 * order, and any text left at the end makes the string invalid. Every failure is an
 * IllegalArgumentException.
 */
package com.alravo.core.utils.semver

object VersionParser {
    @JvmStatic
    @Throws(IllegalArgumentException::class)
    fun parse(version: String): SemanticVersion {
        // The whole string may hold only letters, digits, '-', '.' and '+'; an empty string fails
        // here.
        Regex("^([0-9A-Za-z\\-\\.\\+]+)\$").find(version)?.takeIf { it.value.length == version.length }
            ?: throw IllegalArgumentException("Invalid character in version ($version)")
        val majorMatch = Regex("[0-9]+").find(version)
            ?: throw IllegalArgumentException("No major in version ($version)")
        // getOrNull keeps index 0 in range. A '-' directly before the digits, as in "-1.0.0", is
        // rejected.
        majorMatch.range.first.takeIf { version.getOrNull(it - 1) != '-' }
            ?: throw IllegalArgumentException("Major cannot be negative .($version)")
        val major = majorMatch.value
        var nonVersion = version.substring(majorMatch.range.last + 1)
        // The lookbehind matches digits only right after a leading '.', so "1.2" gives minor "2"
        // but "1-2" leaves minor "0".
        val minorMatch = Regex("(?<=^\\.)[0-9]+").find(nonVersion)
        val minor = if (minorMatch != null) {
            nonVersion = nonVersion.substring(minorMatch.range.last + 1)
            minorMatch.value
        } else {
            "0"
        }
        val patchMatch = Regex("(?<=^\\.)[0-9]+").find(nonVersion)
        val patch = if (patchMatch != null) {
            nonVersion = nonVersion.substring(patchMatch.range.last + 1)
            patchMatch.value
        } else {
            "0"
        }
        // Prerelease text stops at '+' because that character is outside the class. So
        // "1.2.3-beta.1+build.5" yields ["beta","1"] here and build ["build","5"] next.
        val prereleaseIdentifiers = Regex("(?<=^\\-)([0-9A-Za-z\\-\\.]+)").find(nonVersion)?.let { match ->
            nonVersion = nonVersion.substring(match.range.last + 1)
            match.value.split(".")
        } ?: emptyList()
        val buildMetadataIdentifiers = Regex("(?<=^\\+)([0-9A-Za-z\\-\\.]+)").find(nonVersion)?.let { match ->
            nonVersion = nonVersion.substring(match.range.last + 1)
            match.value.split(".")
        } ?: emptyList()
        // Leftover text, such as ".x" in "1.2.x", makes the version invalid.
        nonVersion.isEmpty().takeIf { it } ?: throw IllegalArgumentException("Invalid version ($version)")
        return SemanticVersion(major, minor, patch, prereleaseIdentifiers, buildMetadataIdentifiers)
    }
}
