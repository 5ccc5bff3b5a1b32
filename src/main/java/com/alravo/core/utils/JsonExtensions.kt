package com.alravo.core.utils

import android.content.Context
import com.alravo.core.download.md5
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File

/**
 * Thin wrappers over JsonFields, so values for missing keys are whatever JsonFields returns.
 */
fun Any?.toJsonString(): String? = JsonFields.toJsonString(this)

fun JsonObject.getString(key: String): String? = JsonFields.getString(this, key)

fun JsonObject.getInt(key: String): Int = JsonFields.getInt(this, key)

fun JsonObject.getLong(key: String): Long = JsonFields.getLong(this, key)

fun JsonObject.getBoolean(key: String): Boolean = JsonFields.getBoolean(this, key)

fun JsonObject.getJsonObject(key: String): JsonObject = JsonFields.getJsonObject(this, key)

fun JsonObject.getJsonArray(key: String): JsonArray = JsonFields.getJsonArray(this, key)

/**
 * Elements that do not convert are dropped, so the list can be shorter than the array.
 */
fun <T> JsonArray.asList(clazz: Class<T>): List<T> = GsonHelper.fromJsonArray(this, clazz)

/**
 * Stands where the engine's hidden strings were decoded. It decodes nothing: the text is returned
 * as given, and addresses come from the configuration instead.
 */
fun decodeString(encoded: String): String = encoded

/** The disk cache folder of one VOD channel, under the app's cache directory. */
fun getCacheFile(context: Context, channel: String): File =
    File(File(context.cacheDir, "p2p-cache"), channel.md5())
