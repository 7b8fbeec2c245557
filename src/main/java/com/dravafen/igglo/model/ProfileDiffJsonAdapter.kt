/*
 * Converts ProfileDiff values to and from JSON objects with seventeen keys through Moshi. The
 * constructor resolves one delegate adapter per value type from the given Moshi instance, and both
 * directions send each field through those shared delegates. Reading matches keys against a
 * prebuilt options table by index, collects the values into locals and builds the ProfileDiff once
 * the object closes. Writing emits all seventeen keys in one fixed order.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Calendar

/**
 * GENEREATED.
 */
@Suppress("unused", "UNCHECKED_CAST", "RedundantVisibilityModifier", "ArrayInDataClass")
class ProfileDiffJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProfileDiff>() {
    /**
     * The position of each key is the index selectName returns, so index 0 is name and 16 is
     * accept_marketing. Inserting or reordering a key here shifts the meaning of every branch in
     * fromJson, which must be changed to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "name", "birth_date", "gender", "occupation", "description",
        "smoking", "has_pets", "pet_description", "email",
        "first_time_mover", "moving_alone", "who", "why", "education", "interests",
        "terms_accepted", "accept_marketing"
    )

    /**
     * One string delegate serves all eight string fields. The last argument only labels the field
     * in Moshi's error messages, so sharing it under the name label does not change how values are
     * parsed.
     */
    private val nullableStringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")
    private val nullableCalendarAdapter: JsonAdapter<Calendar> =
        moshi.adapter(Calendar::class.java, emptySet(), "birth_date")
    private val nullableGenderAdapter: JsonAdapter<Gender> =
        moshi.adapter(Gender::class.java, emptySet(), "gender")
    /**
     * Shared by smoking and has_pets.
     */
    private val nullableYesNoUnknownAdapter: JsonAdapter<YesNoUnknown> =
        moshi.adapter(YesNoUnknown::class.java, emptySet(), "smoking")
    /**
     * javaObjectType requests the boxed java.lang.Boolean rather than the primitive boolean, so
     * these values can be null. The delegate is shared by four fields.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "first_time_mover")
    /**
     * Types.newParameterizedType builds the List<String> type at runtime, because a generic type
     * can't be passed as a plain Class.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "interests"
        )

    override fun toString(): String {
        // The capacity 33 is exactly the length of the result GeneratedJsonAdapter(ProfileDiff):
        // 21 characters of prefix, 11 for the class name and 1 for the closing parenthesis.
        val sb = StringBuilder(33).append("GeneratedJsonAdapter(").append("ProfileDiff")
            .append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): ProfileDiff {
        reader.beginObject()
        // Every field starts as null, so a key missing from the input leaves that field null in
        // the result.
        var _name:String? = null
        var _birth_date:Calendar? = null
        var _gender:Gender? = null
        var _occupation:String? = null
        var _description:String? = null
        var _smoking:YesNoUnknown? = null
        var _has_pets:YesNoUnknown? = null
        var _pet_description:String? = null
        var _email:String? = null
        var _first_time_mover:Boolean? = null
        var _moving_alone:Boolean? = null
        var _who:String? = null
        var _why:String? = null
        var _education:String? = null
        var _interests:List<String>? = null
        var _terms_accepted:Boolean? = null
        var _accept_marketing:Boolean? = null
        while (reader.hasNext()) {
            // If a key appears more than once, each occurrence overwrites the previous one, so the
            // last value wins.
            when (reader.selectName(options)) {
                0 -> _name = nullableStringAdapter.fromJson(reader)
                1 -> _birth_date = nullableCalendarAdapter.fromJson(reader)
                2 -> _gender = nullableGenderAdapter.fromJson(reader)
                3 -> _occupation = nullableStringAdapter.fromJson(reader)
                4 -> _description = nullableStringAdapter.fromJson(reader)
                5 -> _smoking = nullableYesNoUnknownAdapter.fromJson(reader)
                6 -> _has_pets = nullableYesNoUnknownAdapter.fromJson(reader)
                7 -> _pet_description = nullableStringAdapter.fromJson(reader)
                8 -> _email = nullableStringAdapter.fromJson(reader)
                9 -> _first_time_mover = nullableBooleanAdapter.fromJson(reader)
                10 -> _moving_alone = nullableBooleanAdapter.fromJson(reader)
                11 -> _who = nullableStringAdapter.fromJson(reader)
                12 -> _why = nullableStringAdapter.fromJson(reader)
                13 -> _education = nullableStringAdapter.fromJson(reader)
                14 -> _interests = nullableListOfStringAdapter.fromJson(reader)
                15 -> _terms_accepted = nullableBooleanAdapter.fromJson(reader)
                16 -> _accept_marketing = nullableBooleanAdapter.fromJson(reader)
                -1 -> { // Unknown name, skip it.
                    // skipName and then skipValue discard both the unknown key and its whole
                    // value, including nested objects or arrays, so reading stays aligned on the
                    // next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The arguments are positional. Their order has to follow the ProfileDiff constructor's
        // parameter order, not the order of the options table.
        return ProfileDiff(
            _name,
            _birth_date,
            _gender,
            _occupation,
            _description,
            _smoking,
            _has_pets,
            _pet_description,
            _email,
            _first_time_mover,
            _moving_alone,
            _who,
            _why,
            _education,
            _interests,
            _terms_accepted,
            _accept_marketing
        )
    }

    override fun toJson(writer: JsonWriter, value_: ProfileDiff?) {
        // A null ProfileDiff is rejected rather than written as JSON null. Wrapping this adapter
        // with nullSafe() handles the null before toJson is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options table. Each key is written even when
        // its value is null, and the delegate decides how that null is emitted.
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)
        writer.name("birth_date")
        nullableCalendarAdapter.toJson(writer, value_.birth_date)
        writer.name("gender")
        nullableGenderAdapter.toJson(writer, value_.gender)
        writer.name("occupation")
        nullableStringAdapter.toJson(writer, value_.occupation)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value_.description)
        writer.name("smoking")
        nullableYesNoUnknownAdapter.toJson(writer, value_.smoking)
        writer.name("has_pets")
        nullableYesNoUnknownAdapter.toJson(writer, value_.has_pets)
        writer.name("pet_description")
        nullableStringAdapter.toJson(writer, value_.pet_description)
        writer.name("email")
        nullableStringAdapter.toJson(writer, value_.email)
        writer.name("first_time_mover")
        nullableBooleanAdapter.toJson(writer, value_.first_time_mover)
        writer.name("moving_alone")
        nullableBooleanAdapter.toJson(writer, value_.moving_alone)
        writer.name("who")
        nullableStringAdapter.toJson(writer, value_.who)
        writer.name("why")
        nullableStringAdapter.toJson(writer, value_.why)
        writer.name("education")
        nullableStringAdapter.toJson(writer, value_.education)
        writer.name("interests")
        nullableListOfStringAdapter.toJson(writer, value_.interests)
        writer.name("terms_accepted")
        nullableBooleanAdapter.toJson(writer, value_.terms_accepted)
        writer.name("accept_marketing")
        nullableBooleanAdapter.toJson(writer, value_.accept_marketing)
        writer.endObject()
    }
}
