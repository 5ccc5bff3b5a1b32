package com.alravo.core.utils

import com.google.gson.Gson
import com.google.gson.JsonArray

/**
 * The shared Gson instance and lenient parsing helpers that answer null (or an empty list) for
 * text that does not parse.
 */
object GsonHelper {
    val gson = Gson()

    /**
     * Null input, malformed text and text of the wrong shape all give null instead of throwing.
     */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? = try {
        gson.fromJson(json, clazz)
    } catch (e: Exception) {
        null
    }

    /** Elements that do not convert are skipped. */
    fun <T> fromJsonArray(array: JsonArray?, clazz: Class<T>): List<T> {
        val result = ArrayList<T>()
        array?.forEach { element ->
            try {
                // A JSON null element converts to null and is left out as well.
                gson.fromJson(element, clazz)?.let { result.add(it) }
            } catch (e: Exception) {
                // skipped
            }
        }
        return result
    }
}
