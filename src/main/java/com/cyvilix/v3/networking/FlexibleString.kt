/*
 * Decodes a JSON value into a nullable String, keeping string content and turning numbers and
 * booleans into their literal text. Null, objects and arrays give null. Encoding writes a JSON
 * string or JSON null and only works with the Json format.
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

/**
 * Lenient JSON serializer for strings; empty strings decode to null, other primitives to their content.
 */
object FlexibleString : KSerializer<String?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String? {
        val jsonDecoder = decoder as? JsonDecoder ?: return null
        val element = jsonDecoder.decodeJsonElement()
        if (element is JsonNull) return null
        val primitive = element as? JsonPrimitive ?: return null
        // Only an exactly empty string maps to null. Because nothing is trimmed, "  " is kept as
        // is, and an empty value written by serialize reads back as null.
        if (primitive.isString) {
            return primitive.content.takeIf { it.isNotEmpty() }
        }
        // Non-string primitives keep their literal text, so 42 gives "42" and true gives "true".
        return primitive.content
    }

    override fun serialize(encoder: Encoder, value: String?) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw IllegalStateException("FlexibleString only supports JSON encoding.")
        if (value == null) {
            jsonEncoder.encodeJsonElement(JsonNull)
        } else {
            jsonEncoder.encodeString(value)
        }
    }
}
