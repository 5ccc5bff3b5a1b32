/*
 * Holds a parsed semantic version and orders it by numeric parts and then by prerelease
 * identifiers, keeping build metadata only for toString. compareTo delegates to compareSemver, and
 * equals and hashCode apply the same value rules. So "1.01.0" equals "1.1.0", and versions that
 * differ only in build metadata are equal. Parts are strings converted to BigDecimal on every
 * comparison, so major, minor and patch must be numeric or a NumberFormatException is thrown;
 * VersionParser produces such values.
 */
package com.alravo.core.utils.semver

import java.math.BigDecimal

class SemanticVersion(
    val major: String,
    val minor: String,
    val patch: String,
    val prereleaseIdentifiers: List<String>,
    val buildMetadataIdentifiers: List<String>
) : Comparable<SemanticVersion> {

    /**
     * Compares this version to another version by numeric parts, then by prerelease identifiers.
     */
    fun compareSemver(compareTo: SemanticVersion): Int {
        // BigDecimal makes leading zeros irrelevant and allows parts of any length.
        val thisMajors = listOf(this.major, this.minor, this.patch).map { BigDecimal(it) }
        val thatMajors = listOf(compareTo.major, compareTo.minor, compareTo.patch).map { BigDecimal(it) }
        thisMajors.zip(thatMajors).forEach { (thisPart, thatPart) ->
            if (thisPart != thatPart) {
                return thisPart.compareTo(thatPart)
            }
        }
        // A version without prerelease identifiers ranks above the same version with them, so
        // 1.0.0-rc.1 < 1.0.0.
        if (this.prereleaseIdentifiers.isEmpty() && compareTo.prereleaseIdentifiers.isEmpty()) {
            return 0
        }
        if (this.prereleaseIdentifiers.isEmpty()) {
            return 1
        }
        if (compareTo.prereleaseIdentifiers.isEmpty()) {
            return -1
        }
        // Identifiers are compared in pairs up to the shorter list. Non-numeric ones use
        // String.compareTo, so uppercase letters sort before lowercase.
        for ((thisId, thatId) in this.prereleaseIdentifiers.zip(compareTo.prereleaseIdentifiers)) {
            val thisNum = thisId.toBigDecimalOrNull()
            val thatNum = thatId.toBigDecimalOrNull()
            if (thisNum != null && thatNum != null) {
                // Both numbers
                if (thisNum != thatNum) {
                    return thisNum.compareTo(thatNum)
                }
            } else if (thisNum != null) {
                // Numeric identifiers have lower precedence than alphanumeric ones
                return -1
            } else if (thatNum != null) {
                // Numeric identifiers have lower precedence than alphanumeric ones
                return 1
            } else if (thisId != thatId) {
                return thisId.compareTo(thatId)
            }
        }
        // If every shared identifier is equal, the longer list ranks higher: 1.0.0-alpha <
        // 1.0.0-alpha.1.
        return this.prereleaseIdentifiers.size.compareTo(compareTo.prereleaseIdentifiers.size)
    }

    /**
     * Compares this version to another version according to the semantic version specification.
     */
    override fun compareTo(compareTo: SemanticVersion): Int {
        return compareSemver(compareTo)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SemanticVersion) {
            return false
        }
        // This follows compareSemver's value rules but checks list sizes first. Identifiers such
        // as "01" and "1" are equal because both parse to the number 1.
        val thisMajors = listOf(this.major, this.minor, this.patch).map { BigDecimal(it) }
        val thatMajors = listOf(other.major, other.minor, other.patch).map { BigDecimal(it) }
        if (thisMajors != thatMajors) {
            return false
        }
        return if (this.prereleaseIdentifiers.size != other.prereleaseIdentifiers.size) {
            false
        } else this.prereleaseIdentifiers.zip(other.prereleaseIdentifiers).all { (thisId, thatId) ->
            val thisNum = thisId.toBigDecimalOrNull()
            val thatNum = thatId.toBigDecimalOrNull()
            if (thisNum != null && thatNum != null) {
                // Both numbers
                thisNum == thatNum
            } else if (thisNum == null && thatNum == null) {
                // Both Strings
                thisId == thatId
            } else {
                // A number never equals a string
                false
            }
        }
    }

    override fun hashCode(): Int {
        // Hashes what equals compares: numeric parts by value, build metadata left out.
        return (listOf(major, minor, patch).map { BigDecimal(it) } +
            prereleaseIdentifiers.map { it.toBigDecimalOrNull() ?: it }).hashCode()
    }

    override fun toString(): String {
        // Style is fixed to FULL, so the result holds core, prerelease and metadata, as in
        // "1.2.3-beta.1+build.5". COMPACT would give "1.2.3" and COMPARABLE "1.2.3-beta.1".
        val style = Semver.Style.FULL
        val majorV = listOf(major, minor, patch).joinToString(separator = ".")
        val prereleaseV = if (prereleaseIdentifiers.isEmpty()) {
            ""
        } else {
            "-${prereleaseIdentifiers.joinToString(separator = ".")}"
        }
        val metadataV = if (buildMetadataIdentifiers.isEmpty()) {
            ""
        } else {
            "+${buildMetadataIdentifiers.joinToString(separator = ".")}"
        }
        return when (style) {
            Semver.Style.COMPACT -> {
                majorV
            }

            Semver.Style.COMPARABLE -> {
                "$majorV$prereleaseV"
            }

            Semver.Style.FULL -> {
                "$majorV$prereleaseV$metadataV"
            }
        }
    }
}
