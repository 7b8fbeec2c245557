/*
 * Converts AuthenticationError to and from a JSON object with one reason field, using an enum
 * adapter from the shared Moshi instance. Reading records which fields appeared in a bit mask and
 * uses the plain constructor when reason appeared; otherwise it uses a cached reflective
 * constructor that applies the class default.
 */
package com.dravafen.igglo.activity

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AuthenticationErrorJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AuthenticationError>() {
    private val options: JsonReader.Options = JsonReader.Options.of("reason")

    private val authenticationErrorReasonAdapter: JsonAdapter<AuthenticationErrorReason> =
        moshi.adapter(AuthenticationErrorReason::class.java, emptySet(), "reason")

    /**
     * Volatile so a constructor cached by one thread is seen by others; parallel first reads only
     * repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AuthenticationError>? = null

    override fun toString(): String = "GeneratedJsonAdapter(AuthenticationError)"

    override fun fromJson(reader: JsonReader): AuthenticationError {
        var reason: AuthenticationErrorReason? = null
        // Starts with every bit set; a set bit means that parameter was absent and should take its
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    reason = authenticationErrorReasonAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reason", "reason", reader)
                    // Clear the bit of "reason" to mark it as present
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                else -> {
                    // Unknown names are skipped together with their values, so extra fields are
                    // tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // With reason present the mask is 0xfffffffe, i.e. -2; for input {} it stays -1, so the
        // else branch passes reason as null with bit 0 set and the object gets NO_ERROR.
        return if (mask0 == 0xfffffffe.toInt()) {
            AuthenticationError(reason as AuthenticationErrorReason)
        } else {
            (
                constructorRef ?: AuthenticationError::class.java.getDeclaredConstructor(
                (AuthenticationErrorReason::class.java), Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also({ this.constructorRef = it })
            ).newInstance(
                reason,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: AuthenticationError?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("reason")
        authenticationErrorReasonAdapter.toJson(writer, value.reason)
        writer.endObject()
    }
}
