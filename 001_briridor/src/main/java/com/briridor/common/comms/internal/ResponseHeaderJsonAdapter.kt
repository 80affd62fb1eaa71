/*
 * Reads and writes the response_header object of a backplane reply as a ResponseHeader with Moshi.
 * fromJson matches each name against a fixed option list and hands the value to a typed adapter.
 * It skips unknown names and builds the object only after the closing brace, failing when
 * response_code was absent or null. toJson writes all four names every time, writing null for
 * empty optional fields.
 */
package com.briridor.common.comms.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Moshi adapter for [ResponseHeader], found by Moshi through @JsonClass(generateAdapter = true).
 * response_code is required; the other fields may be absent or null.
 */
@Suppress("unused")
class ResponseHeaderJsonAdapter(moshi: Moshi) : JsonAdapter<ResponseHeader>() {
    /**
     * The indices 0..3 that selectName returns in fromJson follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "response_code",
            "response_string", "status_code")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "timestamp")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "code")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "response")

    override fun toString(): String = "GeneratedJsonAdapter(ResponseHeader)"

    override fun fromJson(reader: JsonReader): ResponseHeader {
        var timestamp: Long? = null
        var code: Int? = null
        var response: String? = null
        var status: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> timestamp = nullableLongAdapter.fromJson(reader)
                // A null response_code is rejected at once, with the error naming both the Kotlin
                // property code and the JSON name.
                1 -> code = intAdapter.fromJson(reader) ?: throw unexpectedNull("code",
                        "response_code", reader)
                2 -> response = nullableStringAdapter.fromJson(reader)
                3 -> status = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown names and their values are skipped, so extra fields in a reply do
                    // not fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A reply without response_code fails here, after the whole object has been read.
        return ResponseHeader(timestamp, code ?: throw missingProperty("code", "response_code",
                reader), response, status)
    }

    /**
     * A null value is rejected; writing a nullable header needs a nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value_: ResponseHeader?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timestamp")
        nullableLongAdapter.toJson(writer, value_.timestamp)
        writer.name("response_code")
        intAdapter.toJson(writer, value_.code)
        writer.name("response_string")
        nullableStringAdapter.toJson(writer, value_.response)
        writer.name("status_code")
        nullableStringAdapter.toJson(writer, value_.status)
        writer.endObject()
    }
}
