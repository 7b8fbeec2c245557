/*
 * Converts Profile objects to and from JSON objects with Moshi, using one delegate adapter per
 * value type for the 24 keys. fromJson reads keys in any order and skips unknown ones. It records
 * which keys it saw by clearing bits in an Int mask. When every key was seen it calls the
 * all-arguments constructor; otherwise it calls a constructor found by reflection, which fills
 * Kotlin default values for the parameters whose bits stay set. toJson writes every key in one
 * fixed order, and the reflected constructor is looked up once and then kept in constructorRef.
 */
package com.dravafen.igglo.model

import android.net.Uri
import com.dravafen.igglo.internals.FederationData
import com.dravafen.igglo.internals.LoginFederationType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Calendar

/**
 * The Moshi instance is only used by the property initializers to fetch delegate adapters; the
 * class keeps no reference to it.
 */
class ProfileJsonAdapter(moshi: Moshi) : JsonAdapter<Profile>() {
    @Volatile
    private var constructorRef: Constructor<Profile>? = null

    /**
     * The position of each key here is both the index selectName returns and the bit fromJson
     * clears: "email" is index 9 and clears 1 shl 9 = 0x200. Reordering keys would desynchronize
     * the when branches and the mask.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "image", "birth_date", "gender",
        "occupation", "description", "smoking", "has_pets", "pet_description", "email", "first_time_mover",
        "moving_alone", "who", "why", "education", "interests", "federation_data", "federation_type",
        "available_circles", "image_upload_pending", "status", "terms_accepted", "accept_marketing",
        "securely_authenticated")

    /**
     * One String adapter serves all eight String fields; the "name" argument only labels the field
     * in Moshi's lookup error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val uriAdapter: JsonAdapter<Uri> = moshi.adapter(Uri::class.java, emptySet(), "image")

    private val calendarAdapter: JsonAdapter<Calendar> = moshi.adapter(Calendar::class.java, emptySet(), "birth_date")

    private val genderAdapter: JsonAdapter<Gender> = moshi.adapter(Gender::class.java, emptySet(), "gender")

    /**
     * Shared by smoking, has_pets and securely_authenticated.
     */
    private val yesNoUnknownAdapter: JsonAdapter<YesNoUnknown> = moshi.adapter(YesNoUnknown::class.java, emptySet(),
        "smoking")

    /**
     * Boolean::class.java is the primitive boolean type here; this one adapter serves all five
     * Boolean fields.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "first_time_mover")

    /**
     * Types.newParameterizedType builds the List<String> type so Moshi sees the element type,
     * which List::class.java alone would lose to erasure.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        String::class.java), emptySet(), "interests")

    /**
     * Typed as nullable: fromJson stores a JSON null from this adapter and from the
     * federation_type and status adapters instead of throwing.
     */
    private val nullableFederationDataAdapter: JsonAdapter<FederationData?> =
        moshi.adapter(FederationData::class.java, emptySet(), "federation_data")

    private val nullableLoginFederationTypeAdapter: JsonAdapter<LoginFederationType?> =
        moshi.adapter(LoginFederationType::class.java, emptySet(), "federation_type")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "available_circles")

    private val nullableUserStatusAdapter: JsonAdapter<UserStatus?> = moshi.adapter(UserStatus::class.java,
        emptySet(), "status")

    override fun fromJson(reader: JsonReader): Profile {
        // Locals start at null except the Boolean and Int ones, which start at false and 0. For an
        // absent key these still reach newInstance, where a null for a primitive parameter would
        // make reflection throw; the constructor ignores them because their mask bit stays set.
        var name: String? = null
        var image: Uri? = null
        var birthDate: Calendar? = null
        var gender: Gender? = null
        var occupation: String? = null
        var description: String? = null
        var smoking: YesNoUnknown? = null
        var hasPets: YesNoUnknown? = null
        var petDescription: String? = null
        var email: String? = null
        var firstTimeMover: Boolean? = false
        var movingAlone: Boolean? = false
        var who: String? = null
        var why: String? = null
        var education: String? = null
        var interests: List<String>? = null
        var federationData: FederationData? = null
        var federationType: LoginFederationType? = null
        var availableCircles: Int? = 0
        var imageUploadPending: Boolean? = false
        var status: UserStatus? = null
        var termsAccepted: Boolean? = false
        var acceptMarketing: Boolean? = false
        var securelyAuthenticated: YesNoUnknown? = null
        // -1 sets all 32 bits; bit i (1 shl i) stays set until key i of options is read. Bits 24
        // to 31 are never cleared, so an object with every key ends at 0xFF000000.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName matches the next key against options and returns its index, or -1 when it
            // is not one of the 24 keys.
            when (reader.selectName(options)) {
                -1 -> {
                    // skipName and then skipValue discard the unknown key and its whole value,
                    // including nested objects or arrays, and leave mask unchanged.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required key throws through Util.unexpectedNull, which
                    // names the key. A repeated key overwrites the earlier value, and clearing its
                    // bit again changes nothing.
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                    mask = mask and 0x01.inv()
                }
                1 -> {
                    image = uriAdapter.fromJson(reader) ?: throw Util.unexpectedNull("image", "image", reader)
                    mask = mask and 0x02.inv()
                }
                2 -> {
                    birthDate = calendarAdapter.fromJson(reader) ?: throw Util.unexpectedNull("birth_date",
                        "birth_date", reader)
                    mask = mask and 0x04.inv()
                }
                3 -> {
                    gender = genderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gender", "gender",
                        reader)
                    mask = mask and 0x08.inv()
                }
                4 -> {
                    occupation = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("occupation",
                        "occupation", reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
                        "description", reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    smoking = yesNoUnknownAdapter.fromJson(reader) ?: throw Util.unexpectedNull("smoking",
                        "smoking", reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    hasPets = yesNoUnknownAdapter.fromJson(reader) ?: throw Util.unexpectedNull("has_pets",
                        "has_pets", reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    petDescription = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pet_description",
                        "pet_description", reader)
                    mask = mask and 0x100.inv()
                }
                9 -> {
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email", reader)
                    mask = mask and 0x200.inv()
                }
                10 -> {
                    firstTimeMover = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("first_time_mover",
                        "first_time_mover", reader)
                    mask = mask and 0x400.inv()
                }
                11 -> {
                    movingAlone = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("moving_alone",
                        "moving_alone", reader)
                    mask = mask and 0x800.inv()
                }
                12 -> {
                    who = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("who", "who", reader)
                    mask = mask and 0x1000.inv()
                }
                13 -> {
                    why = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("why", "why", reader)
                    mask = mask and 0x2000.inv()
                }
                14 -> {
                    education = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("education",
                        "education", reader)
                    mask = mask and 0x4000.inv()
                }
                15 -> {
                    interests = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("interests",
                        "interests", reader)
                    mask = mask and 0x8000.inv()
                }
                16 -> {
                    // A null here is kept and still clears bit 16, so an explicit null gives
                    // Profile a null federation_data rather than the constructor default.
                    federationData = nullableFederationDataAdapter.fromJson(reader)
                    mask = mask and 0x10000.inv()
                }
                17 -> {
                    federationType = nullableLoginFederationTypeAdapter.fromJson(reader)
                    mask = mask and 0x20000.inv()
                }
                18 -> {
                    availableCircles = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("available_circles",
                        "available_circles", reader)
                    mask = mask and 0x40000.inv()
                }
                19 -> {
                    imageUploadPending = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "image_upload_pending", "image_upload_pending", reader)
                    mask = mask and 0x80000.inv()
                }
                20 -> {
                    status = nullableUserStatusAdapter.fromJson(reader)
                    mask = mask and 0x100000.inv()
                }
                21 -> {
                    termsAccepted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("terms_accepted",
                        "terms_accepted", reader)
                    mask = mask and 0x200000.inv()
                }
                22 -> {
                    acceptMarketing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accept_marketing",
                        "accept_marketing", reader)
                    mask = mask and 0x400000.inv()
                }
                23 -> {
                    securelyAuthenticated = yesNoUnknownAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("securely_authenticated", "securely_authenticated", reader)
                    mask = mask and 0x800000.inv()
                }
            }
        }
        reader.endObject()

        // Every one of the 24 fields was present, so the primary constructor can be used directly.
        if (mask == 0xFF000000.toInt()) {
            // Each !! holds because a cleared bit means its local received a non-null value.
            // federationData, federationType and status are passed unchecked since they may be
            // null.
            return Profile(name!!, image!!, birthDate!!, gender!!, occupation!!, description!!, smoking!!,
                hasPets!!, petDescription!!, email!!, firstTimeMover!!, movingAlone!!, who!!, why!!, education!!,
                interests!!, federationData, federationType, availableCircles!!, imageUploadPending!!, status,
                termsAccepted!!, acceptMarketing!!, securelyAuthenticated!!)
        }

        // Some fields are missing: use the synthetic defaults constructor with the mask.
        val constructor = constructorRef ?: Profile::class.java.getDeclaredConstructor(String::class.java,
            Uri::class.java, Calendar::class.java, Gender::class.java, String::class.java, String::class.java,
            YesNoUnknown::class.java, YesNoUnknown::class.java, String::class.java, String::class.java,
            Boolean::class.java, Boolean::class.java, String::class.java, String::class.java, String::class.java,
            List::class.java, FederationData::class.java, LoginFederationType::class.java, Int::class.java,
            Boolean::class.java, UserStatus::class.java, Boolean::class.java, Boolean::class.java,
            YesNoUnknown::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                // The lookup above takes the 24 field types plus the Int mask and the marker type;
                // the list must match Profile's constructor, or getDeclaredConstructor throws
                // NoSuchMethodException.
                constructorRef = it
            }

        // Example: JSON lacking only "email" ends with mask 0xFF000200, so email goes in as null
        // and the constructor uses Profile's default for bit 9 alone. The trailing null fills the
        // marker parameter.
        return constructor.newInstance(name, image, birthDate, gender, occupation, description, smoking, hasPets,
            petDescription, email, firstTimeMover, movingAlone, who, why, education, interests, federationData,
            federationType, availableCircles, imageUploadPending, status, termsAccepted, acceptMarketing,
            securelyAuthenticated, mask, null)
    }

    /**
     * Writes one name followed by its value for all 24 keys, in the same order as options. A null
     * Profile throws instead of producing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: Profile?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("image")
        uriAdapter.toJson(writer, value.image)
        writer.name("birth_date")
        calendarAdapter.toJson(writer, value.birth_date)
        writer.name("gender")
        genderAdapter.toJson(writer, value.gender)
        writer.name("occupation")
        stringAdapter.toJson(writer, value.occupation)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("smoking")
        yesNoUnknownAdapter.toJson(writer, value.smoking)
        writer.name("has_pets")
        yesNoUnknownAdapter.toJson(writer, value.has_pets)
        writer.name("pet_description")
        stringAdapter.toJson(writer, value.pet_description)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("first_time_mover")
        booleanAdapter.toJson(writer, value.first_time_mover)
        writer.name("moving_alone")
        booleanAdapter.toJson(writer, value.moving_alone)
        writer.name("who")
        stringAdapter.toJson(writer, value.who)
        writer.name("why")
        stringAdapter.toJson(writer, value.why)
        writer.name("education")
        stringAdapter.toJson(writer, value.education)
        writer.name("interests")
        listOfStringAdapter.toJson(writer, value.interests)
        writer.name("federation_data")
        // This adapter and the ones for federation_type and status are typed to accept a null
        // value.
        nullableFederationDataAdapter.toJson(writer, value.federation_data)
        writer.name("federation_type")
        nullableLoginFederationTypeAdapter.toJson(writer, value.federation_type)
        writer.name("available_circles")
        intAdapter.toJson(writer, value.available_circles)
        writer.name("image_upload_pending")
        booleanAdapter.toJson(writer, value.image_upload_pending)
        writer.name("status")
        nullableUserStatusAdapter.toJson(writer, value.status)
        writer.name("terms_accepted")
        booleanAdapter.toJson(writer, value.terms_accepted)
        writer.name("accept_marketing")
        booleanAdapter.toJson(writer, value.accept_marketing)
        writer.name("securely_authenticated")
        yesNoUnknownAdapter.toJson(writer, value.securely_authenticated)
        writer.endObject()
    }

    /**
     * Capacity 29 is exactly the length of "GeneratedJsonAdapter(Profile)": 21 + 7 + 1 characters.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Profile").append(')')
    }
}
