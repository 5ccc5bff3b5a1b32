/*
 * Calls an Xtream panel's player_api.php for one playlist and decodes the JSON answers. Each
 * public call goes through request, which builds the URL with apiUrl, runs the call on the IO
 * dispatcher with one shared OkHttp client, and parses the body into a JsonElement. decode, or
 * list for array answers, then turns that element into the model types. HTTP, network, JSON and
 * shape errors each map to a different string resource.
 */
package com.cyvilix.v3.networking

import com.cyvilix.v3.R
import com.cyvilix.v3.model.Playlist
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Talks to the playlist's Xtream panel: `{server}/player_api.php?username=&password=[&action=]`.
 * Every failure is thrown as [XtreamApiException] carrying the string to show.
 */
class XtreamApiClient(private val playlist: Playlist) {

    /** Checks the account; throws with add_xtream_auth_failed when the panel answers auth=0. */
    suspend fun login(): XtreamLoginResponse {
        // Sending no action asks the panel for the account; a body that is not the expected object
        // fails in decode.
        val response = decode(request(null), XtreamLoginResponse.serializer())
        // A missing user_info counts as refused as well, since a null auth is not 1.
        if (response.userInfo?.auth != 1) throw XtreamApiException(R.string.add_xtream_auth_failed)
        return response
    }

    suspend fun getLiveCategories(): List<XtreamCategory> = list("get_live_categories", XtreamCategory.serializer())

    suspend fun getVODCategories(): List<XtreamCategory> = list("get_vod_categories", XtreamCategory.serializer())

    suspend fun getSeriesCategories(): List<XtreamCategory> = list("get_series_categories", XtreamCategory.serializer())

    suspend fun getLiveStreams(): List<XtreamLiveStream> = list("get_live_streams", XtreamLiveStream.serializer())

    suspend fun getVODStreams(): List<XtreamVODStream> = list("get_vod_streams", XtreamVODStream.serializer())

    suspend fun getSeries(): List<XtreamSeries> = list("get_series", XtreamSeries.serializer())

    /**
     * Seasons and episodes of one series. Panels send `[]` instead of an object for a series
     * without data, and for a missing seasons list or episode map; those read as empty.
     */
    suspend fun getSeriesInfo(seriesId: Int): XtreamSeriesInfo {
        // A `[]` or any other non-object root yields no info and empty seasons and episodes.
        val root = request("get_series_info", "series_id" to seriesId.toString()) as? JsonObject
            ?: return XtreamSeriesInfo(null, emptyList(), emptyMap())
        // Seasons are decoded only when they arrive as an array; anything else leaves them null,
        // and they become empty below.
        val seasons = (root["seasons"] as? JsonArray)?.let { decode(it, ListSerializer(XtreamSeason.serializer())) }
        // Episodes keep the object's own keys, so {"1":[...],"2":[...]} gives the keys "1" and
        // "2"; a value that is not an array reads as an empty list.
        val episodes = (root["episodes"] as? JsonObject)?.mapValues { (_, value) ->
            (value as? JsonArray)?.let { decode(it, ListSerializer(XtreamEpisode.serializer())) }.orEmpty()
        }
        // info uses the same serializer as a get_series entry; a missing or non-object info stays
        // null.
        val info = (root["info"] as? JsonObject)?.let { decode(it, XtreamSeries.serializer()) }
        return XtreamSeriesInfo(info, seasons.orEmpty(), episodes.orEmpty())
    }

    /**
     * A non-empty object or any other non-array answer fails in decode with xtream_error_decoding.
     */
    private suspend fun <T> list(action: String, serializer: KSerializer<T>): List<T> {
        val body = request(action)
        // A panel with nothing in a section may answer with an empty object instead of a list.
        if (body is JsonObject && body.isEmpty()) return emptyList()
        return decode(body, ListSerializer(serializer))
    }

    /**
     * The extra pairs become additional query parameters after action.
     */
    private suspend fun request(action: String?, vararg extra: Pair<String, String>): JsonElement {
        // The URL is built before switching to IO, so a bad server address throws
        // xtream_error_invalid_url without any network call.
        val url = apiUrl(action, extra)
        return withContext(Dispatchers.IO) {
            val text = try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    when {
                        // 401 and 403 are read as a refused account before the general success
                        // check, which would report them as a server error.
                        response.code == 401 || response.code == 403 ->
                            throw XtreamApiException(R.string.add_xtream_auth_failed)
                        !response.isSuccessful -> throw XtreamApiException(R.string.xtream_error_server)
                    }
                    // The body is read in full inside use, which closes the response afterwards.
                    response.body.string()
                }
            } catch (e: XtreamApiException) {
                // Rethrown unchanged because XtreamApiException is itself an IOException, and the
                // next catch would otherwise wrap it as a network error.
                throw e
            } catch (e: IOException) {
                // Transport failures such as timeouts or unknown hosts become xtream_error_network
                // and keep the cause.
                throw XtreamApiException(R.string.xtream_error_network, e)
            }
            try {
                // Parsing is a separate step, so a malformed body reports xtream_error_decoding
                // instead of a network error.
                json.parseToJsonElement(text)
            } catch (e: SerializationException) {
                throw XtreamApiException(R.string.xtream_error_decoding, e)
            }
        }
    }

    /**
     * Turns an already parsed element into T under the shared json settings, so unknown keys are
     * ignored and a null for a non-null field with a default takes that default.
     */
    private fun <T> decode(element: JsonElement, serializer: KSerializer<T>): T = try {
        json.decodeFromJsonElement(serializer, element)
    } catch (e: IllegalArgumentException) {
        // SerializationException is an IllegalArgumentException; both mean an unexpected shape.
        throw XtreamApiException(R.string.xtream_error_decoding, e)
    }

    internal fun apiUrl(action: String?, extra: Array<out Pair<String, String>>): HttpUrl {
        // The stored server URL is normalized first; an address OkHttp cannot parse as http or
        // https throws xtream_error_invalid_url.
        val base = normalizeServerUrl(playlist.serverUrl).toHttpUrlOrNull()
            ?: throw XtreamApiException(R.string.xtream_error_invalid_url)
        return base.newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", playlist.username)
            .addQueryParameter("password", playlist.password)
            .apply {
                // login passes a null action, so no action parameter is sent.
                action?.let { addQueryParameter("action", it) }
                extra.forEach { (name, value) -> addQueryParameter(name, value) }
            }
            .build()
    }

    companion object {
        /**
         * One configuration for all instances. isLenient accepts loosely formatted JSON such as
         * unquoted strings.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }

        /**
         * Built on the first request and shared by every instance, so connections are pooled
         * across playlists.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .dns(AppDns.dynamic)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /**
         * The address as typed: trimmed, "http://" added when no scheme is given, and any
         * trailing slashes dropped, so "host:8080/" and "http://host:8080" are the same server.
         */
        fun normalizeServerUrl(raw: String): String {
            // Whitespace is trimmed before the slashes, so " host:8080// " becomes "host:8080".
            val trimmed = raw.trim().trimEnd('/')
            return if (trimmed.contains("://")) trimmed else "http://$trimmed"
        }
    }
}
