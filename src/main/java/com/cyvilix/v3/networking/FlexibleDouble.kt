/*
 * Decodes a JSON value into a nullable Double, accepting numbers and numeric strings and mapping
 * null, objects, arrays and unparsable text to null. Encoding writes a JSON number or JSON null.
 * Both directions require the Json format.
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
import kotlinx.serialization.json.doubleOrNull

/**
 * Lenient JSON serializer for doubles that also accepts numeric strings.
 */
object FlexibleDouble : KSerializer<Double?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleDouble", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double? {
        // Any decoder other than the Json one yields null instead of failing.
        val jsonDecoder = decoder as? JsonDecoder ?: return null
        val element = jsonDecoder.decodeJsonElement()
        if (element is JsonNull) return null
        val primitive = element as? JsonPrimitive ?: return null
        primitive.doubleOrNull?.let { return it }
        // Reached only when the content did not parse directly; the string is trimmed first, so "
        // 4.5 " gives 4.5 while "abc" gives null.
        if (primitive.isString) {
            return primitive.content.trim().toDoubleOrNull()
        }
        return null
    }

    override fun serialize(encoder: Encoder, value: Double?) {
        // Encoding outside the Json format throws rather than writing a value.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw IllegalStateException("FlexibleDouble only supports JSON encoding.")
        if (value == null) {
            jsonEncoder.encodeJsonElement(JsonNull)
        } else {
            jsonEncoder.encodeDouble(value)
        }
    }
}
