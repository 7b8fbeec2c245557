/*
 * Converts a Recommendation to and from a JSON object with six keys, handing each value to an
 * adapter taken from the given Moshi instance. Reading matches keys against a fixed options list,
 * keeps each value in a nullable local, skips unknown keys, and builds the Recommendation only
 * after the object closes, so every key must be present and non-null. Writing emits the same six
 * keys in the same order. One String adapter serves recommendation_id, name and why.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.util.Calendar

class RecommendationJsonAdapter(moshi: Moshi) : JsonAdapter<Recommendation>() {
    /**
     * selectName returns an index into this list (0 for recommendation_id through 5 for
     * requested), so the branches in fromJson must stay in the same order.
     */
    private val options = JsonReader.Options.of("recommendation_id", "name", "relation", "why",
            "status", "requested")

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "recommendation_id")

    private val relationTypeAdapter = moshi.adapter<RelationType>(RelationType::class.java, emptySet(),
            "relation")

    private val recommendationStatusAdapter = moshi.adapter<RecommendationStatus>(RecommendationStatus::class.java,
            emptySet(), "status")

    /**
     * Moshi has no built-in Calendar adapter, so this lookup fails at construction unless one is
     * registered on the Moshi instance.
     */
    private val calendarAdapter = moshi.adapter<Calendar>(Calendar::class.java, emptySet(), "requested")

    override fun toString(): String {

        return "GeneratedJsonAdapter(Recommendation)"
    }

    /**
     * A repeated key simply overwrites the earlier value, because each branch assigns the local
     * again.
     */
    override fun fromJson(reader: JsonReader): Recommendation {
        reader.beginObject()
        var recommendationId: String? = null
        var name: String? = null
        var relation: RelationType? = null
        var why: String? = null
        var status: RecommendationStatus? = null
        var requested: Calendar? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws here at once, while an absent key is only reported
                // after the loop.
                0 -> recommendationId = stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "recommendation_id", "recommendation_id", reader)

                1 -> name = stringAdapter.fromJson(reader)
                        ?: throw unexpectedNull("name", "name", reader)

                2 -> relation = relationTypeAdapter.fromJson(reader) ?: throw unexpectedNull("relation",
                        "relation", reader)

                3 -> why = stringAdapter.fromJson(reader)
                        ?: throw unexpectedNull("why", "why", reader)

                4 -> status = recommendationStatusAdapter.fromJson(reader) ?: throw unexpectedNull("status",
                        "status", reader)

                5 -> requested = calendarAdapter.fromJson(reader) ?: throw unexpectedNull("requested",
                        "requested", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue must follow skipName so the reader lands on the next name rather
                    // than on the unknown key's value.
                    reader.skipValue()
                }
            }
        }
        // The whole object is consumed before any required-field check runs.
        reader.endObject()
        // The checks run in argument order, so the first absent field is the one reported; if both
        // name and status are absent, the error names name.
        return Recommendation(
                recommendationId ?: throw missingProperty("recommendation_id", "recommendation_id", reader),
                name ?: throw missingProperty("name", "name", reader),
                relation ?: throw missingProperty("relation", "relation", reader),
                why ?: throw missingProperty("why", "why", reader),
                status ?: throw missingProperty("status", "status", reader),
                requested ?: throw missingProperty("requested", "requested", reader)
        )
    }

    /**
     * Nullable input is handled by the nullSafe() wrapper, not by this method.
     */
    override fun toJson(writer: JsonWriter, value: Recommendation?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("recommendation_id")
        stringAdapter.toJson(writer, value.recommendation_id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("relation")
        relationTypeAdapter.toJson(writer, value.relation)
        writer.name("why")
        stringAdapter.toJson(writer, value.why)
        writer.name("status")
        recommendationStatusAdapter.toJson(writer, value.status)
        writer.name("requested")
        calendarAdapter.toJson(writer, value.requested)
        writer.endObject()
    }
}
