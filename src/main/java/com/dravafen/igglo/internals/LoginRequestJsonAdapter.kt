/*
 * Converts LoginRequest to and from a JSON object with keys email, federation_type and
 * federation_data, handing each value to an adapter obtained from the Moshi instance. Reading
 * ignores unknown keys, rejects a null or absent federation field, and uses a bit mask to tell
 * whether email appeared. If email did not appear, a constructor looked up by reflection, and then
 * cached, builds the object. Writing emits all three keys in a fixed order.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LoginRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LoginRequest>() {
    /**
     * selectName returns the position in this list, so 0, 1 and 2 in fromJson stand for these keys
     * and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("email", "federation_type",
            "federation_data")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
            emptySet(), "email")

    private val loginFederationTypeAdapter: JsonAdapter<LoginFederationType> =
            moshi.adapter<LoginFederationType>(LoginFederationType::class.java, emptySet(),
            "federation_type")

    private val federationDataAdapter: JsonAdapter<FederationData> =
            moshi.adapter<FederationData>(FederationData::class.java, emptySet(), "federation_data")

    /**
     * Volatile so a constructor stored by one thread is seen by others; a race between threads
     * only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LoginRequest>? = null

    /**
     * The capacity 34 is the result's length: 21 + 12 + 1 characters.
     */
    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("LoginRequest").append(')') }

    override fun fromJson(reader: JsonReader): LoginRequest {
        var email: String? = null
        var federationType: LoginFederationType? = null
        var federationData: FederationData? = null
        // All bits start set; bit 0 is cleared once email is read, even as JSON null, so an
        // explicit null differs from an absent key.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    email = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                // A JSON null here fails at once; a missing key fails only after the whole object
                // has been read.
                1 -> federationType = loginFederationTypeAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("federation_type", "federation_type", reader)
                2 -> federationData = federationDataAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("federation_data", "federation_data", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffe means only bit 0 was cleared, so email was present and the plain constructor
        // is enough.
        if (mask0 == 0xfffffffe.toInt()) {
            return LoginRequest(
                email = email,
                federation_type = federationType ?:
                        throw Util.missingProperty("federation_type", "federation_type",
                        reader),
                federation_data = federationData ?:
                        throw Util.missingProperty("federation_data", "federation_data", reader)
            )
        } else {
            // Kotlin's defaults constructor takes the three values plus the mask and a marker;
            // with bit 0 still set, it applies email's default.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<LoginRequest> = this.constructorRef ?: LoginRequest::class.java.getDeclaredConstructor(String::class.java, LoginFederationType::class.java, FederationData::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            return localConstructor.newInstance(
                email,
                federationType ?:
                        throw Util.missingProperty("federation_type", "federation_type",
                        reader),
                federationData ?:
                        throw Util.missingProperty("federation_data", "federation_data", reader),
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: LoginRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("federation_type")
        loginFederationTypeAdapter.toJson(writer, value_.federation_type)
        writer.name("federation_data")
        federationDataAdapter.toJson(writer, value_.federation_data)
        writer.endObject()
    }
}
