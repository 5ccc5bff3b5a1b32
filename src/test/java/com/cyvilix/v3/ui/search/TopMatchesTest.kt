/*
 * Checks topMatches ordering: exact matches first, then prefix matches, then contained ones, each
 * group in input order. Case, accents and surrounding spaces are ignored, the limit cuts the
 * result, and a blank query matches nothing.
 */
package com.cyvilix.v3.ui.search

import org.junit.Assert.assertEquals
import org.junit.Test

class TopMatchesTest {
    private val names = listOf("Canal Globo", "Globo News", "Record", "GLOBO", "Glóbo Esporte", "TV Globinho")

    @Test
    fun exactThenPrefixThenContainedEachInTheGivenOrderCaseAndAccentsAside() {
        assertEquals(listOf("GLOBO", "Globo News", "Glóbo Esporte", "Canal Globo"), topMatches(names, " globo", 10) { it })
        assertEquals(listOf("GLOBO", "Globo News"), topMatches(names, "Globo", 2) { it })
        assertEquals(emptyList<String>(), topMatches(names, "  ", 10) { it })
    }
}
