/*
 * Decodes a JSON value into a nullable Int, trying readings from strictest to loosest: int, long,
 * double, trimmed string as int then double, and finally boolean. Null, objects, arrays and
 * unparsable text give null. Encoding writes a JSON number or JSON null and needs the Json format.
 */
package com.cyvilix.v3.networking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Lenient JSON serializer for ints that also accepts longs, doubles, numeric strings and booleans.
 */
object FlexibleInt : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int? {
        val jsonDecoder = decoder as? JsonDecoder ?: return null
        val element = jsonDecoder.decodeJsonElement()
        if (element is JsonNull) return null
        val primitive = element as? JsonPrimitive ?: return null
        primitive.intOrNull?.let { return it }
        // A long outside Int range keeps only its low 32 bits under Kotlin's toInt, so 4294967297
        // becomes 1.
        primitive.longOrNull?.let { return it.toInt() }
        // Fractions are truncated toward zero, so 3.9 gives 3 and -3.9 gives -3.
        primitive.doubleOrNull?.let { return it.toInt() }
        if (primitive.isString) {
            val content = primitive.content.trim()
            content.toIntOrNull()?.let { return it }
            // Text like " 7.0 " fails the int parse and falls through to the double parse, giving
            // 7.
            content.toDoubleOrNull()?.let { return it.toInt() }
        }
        // Checked last, so true gives 1 and false gives 0 only after every numeric reading has
        // failed.
        primitive.booleanOrNull?.let { return if (it) 1 else 0 }
        return null
    }

    override fun serialize(encoder: Encoder, value: Int?) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw IllegalStateException("FlexibleInt only supports JSON encoding.")
        if (value == null) {
            jsonEncoder.encodeJsonElement(JsonNull)
        } else {
            jsonEncoder.encodeInt(value)
        }
    }
}
