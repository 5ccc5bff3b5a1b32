/*
 * Checks M3UParser.parse against one playlist text that mixes a byte-order mark, CRLF and LF line
 * endings, a blank line, an extra directive, a bare URL line and a trailing entry with no URL. A
 * second check uses text that has no entries at all. The assertions fix the channel order, the
 * names, the URLs, the attribute fields and which header value becomes the EPG URL.
 */
package com.cyvilix.v3.networking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class M3UParserTest {
    @Test
    fun readsHeaderAttributesNamesAndUserAgents() {
        val parsed = M3UParser.parse(
            "\uFEFF#EXTM3U x-tvg-url=\"http://epg/x.xml\" url-tvg=\"http://epg/a.xml\"\r\n" +
                "#EXTINF:-1 TVG-ID=\"news.br\" tvg-name=\"News\" tvg-logo=\"http://l/n.png\" tvg-country=\"BR\" group-title=\"News, Talk\",News HD\r\n" +
                "#EXTVLCOPT:http-user-agent=Player/1.0\r\n" +
                "http://s/news.m3u8\r\n" +
                "\n" +
                "#EXTINF:-1 tvg-id=\"\" user-agent=\"Attr/2\" group-title=\"Sport\",\n" +
                "#EXTGRP:ignored\n" +
                "http://s/sport.ts\n" +
                "http://s/bare.ts\n" +
                "#EXTINF:-1 tvg-name=\"Orphan\",Orphan\n",
        )
        // The header carries both x-tvg-url and url-tvg, and the expected EPG URL is the url-tvg
        // value.
        assertEquals("http://epg/a.xml", parsed.epgUrl)
        // The second entry has nothing after its comma, so its name is empty. The bare URL line
        // becomes a channel named by its own URL. The EXTINF at the end with no URL after it still
        // yields a channel.
        assertEquals(listOf("News HD", "", "http://s/bare.ts", "Orphan"), parsed.channels.map { it.name })
        // The orphan entry at the end gets an empty string as its URL, not null.
        assertEquals(listOf("http://s/news.m3u8", "http://s/sport.ts", "http://s/bare.ts", ""), parsed.channels.map { it.url })

        val news = parsed.channels[0]
        // The upper-case TVG-ID is still read, the quoted group title keeps its inner comma, and
        // the option line supplies the user agent.
        assertEquals(ParsedM3UChannel("News HD", "http://s/news.m3u8", "news.br", "News", "http://l/n.png", "BR", "News, Talk", "Player/1.0"), news)
        // Empty attribute values are absent; the attribute user agent stands when no option line overrides it.
        assertNull(parsed.channels[1].tvgId)
        assertEquals("Sport", parsed.channels[1].groupTitle)
        assertEquals("Attr/2", parsed.channels[1].userAgent)
        // A bare URL line carries no attributes, so its group title is null.
        assertNull(parsed.channels[2].groupTitle)
    }

    @Test
    fun textWithoutEntriesHasNoChannels() {
        // A header, a comment and blank lines give no channels and an empty, non-null EPG URL.
        assertEquals(ParsedM3U(emptyList(), ""), M3UParser.parse("#EXTM3U\n# comment\n\n"))
    }
}
