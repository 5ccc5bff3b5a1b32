/*
 * Checks that redact masks the user and password path segments after "/live/" and the username and
 * password query values. The host, port, stream file and other parameters are left as they were.
 */
package com.cyvilix.v3.util

import org.junit.Assert.assertEquals
import org.junit.Test

class CredentialRedactorTest {
    @Test
    fun masksCredentialsInPathsAndQueries() {
        assertEquals(
            "load url=http://h:8080/live/***/***/10.m3u8",
            CredentialRedactor.redact("load url=http://h:8080/live/ana/s3cret/10.m3u8"),
        )
        assertEquals(
            "http://h/player_api.php?username=***&password=***&action=get_series",
            CredentialRedactor.redact("http://h/player_api.php?username=ana&password=s3cret&action=get_series"),
        )
    }
}
