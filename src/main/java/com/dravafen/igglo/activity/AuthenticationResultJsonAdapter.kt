/*
 * Reads and writes AuthenticationResult JSON objects with success and error fields, delegating
 * each value to an adapter from the shared Moshi instance, with error going through the
 * AuthenticationError adapter. Reading accepts fields in any order, skips unknown names, and
 * builds the result only after the object closes. Neither field has a default, so an absent field
 * fails instead of falling back.
 */
package com.dravafen.igglo.activity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuthenticationResultJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AuthenticationResult>() {
    /**
     * selectName returns 0 for success and 1 for error, matching this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("success", "error")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "success")

    private val authenticationErrorAdapter: JsonAdapter<AuthenticationError> =
        moshi.adapter(AuthenticationError::class.java, emptySet(), "error")

    override fun fromJson(reader: JsonReader): AuthenticationResult {
        var success: Boolean? = null
        var error: AuthenticationError? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for either field throws rather than being stored.
                0 -> success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
                1 -> error = authenticationErrorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("error", "error", reader)
                else -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // Missing fields are detected only here, after the whole object is consumed; for
        // {"success":true} the error check throws.
        return AuthenticationResult(
            success = success ?: throw Util.missingProperty("success", "success", reader),
            error = error ?: throw Util.missingProperty("error", "error", reader)
        )
    }

    /**
     * Always writes both fields, success first, so output has both keys.
     */
    override fun toJson(writer: JsonWriter, value: AuthenticationResult?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.name("error")
        authenticationErrorAdapter.toJson(writer, value.error)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AuthenticationResult)"
}
