/*
 * Reads typed values from Gson JsonObjects. The scalar getters return null, 0, 0L or false when a
 * key is missing, holds JSON null or can't convert. The object and array getters return a new
 * empty container for a missing key.
 */
package com.alravo.core.utils

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object JsonFields {
    fun getString(obj: JsonObject, key: String): String? {
        return runOrDefault(null) {
            obj[key]?.asString
        }
    }

    /**
     * A string member that parses is accepted: "5" gives 5, while "x" throws inside and gives 0.
     */
    fun getInt(obj: JsonObject, key: String): Int {
        return runOrDefault(0) {
            obj[key]?.asInt
        }
    }

    fun getLong(obj: JsonObject, key: String): Long {
        return runOrDefault(0L) {
            obj[key]?.asLong
        }
    }

    fun getBoolean(obj: JsonObject, key: String): Boolean {
        return runOrDefault(false) {
            obj[key]?.asBoolean
        }
    }

    /**
     * There is no runOrDefault here, so a member of another type still throws ClassCastException.
     */
    fun getJsonObject(obj: JsonObject, key: String): JsonObject {
        return obj.getAsJsonObject(key)
            ?: JsonObject()
    }

    fun getJsonArray(obj: JsonObject, key: String): JsonArray {
        return obj.getAsJsonArray(key)
            ?: JsonArray()
    }

    /**
     * Both a null result and any thrown Exception give the default, and an exception's stack trace
     * is printed first.
     */
    fun <T> runOrDefault(default: T, action: () -> T?): T {
        return try {
            action() ?: default
        } catch (e: Exception) {
            e.printStackTrace()
            default
        }
    }

    /**
     * Serialization failures give null, without printing anything.
     */
    fun toJsonString(obj: Any?): String? = try {
        GsonHelper.gson.toJson(obj)
    } catch (e: Exception) {
        null
    }
}
