/*
 * Converts OfferedApartment objects to and from JSON objects with Moshi, mapping sixteen
 * snake_case keys to the constructor parameters of the same names. Reading walks the object once
 * and hands each recognised value to a per-type delegate adapter obtained from the Moshi instance
 * at construction. It rejects JSON null for every key and records in a bit mask which keys
 * appeared. When all sixteen appeared the primary constructor is called directly; otherwise a
 * reflected default-argument constructor, looked up once and cached, fills the absent ones from
 * their declared defaults. Writing emits every property in one fixed order.
 */
package com.dravafen.igglo.model

import com.dravafen.igglo.view.searchEditView.AreaUnit
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Constructor
import java.util.Calendar
import com.squareup.moshi.internal.Util

/**
 * The only mutable field is constructorRef; every delegate adapter and the option table are fixed
 * when this adapter is built.
 */
class OfferedApartmentJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OfferedApartment>() {
    /**
     * The position of each name here is the index selectName returns, and fromJson uses that same
     * index as its when branch, as the bit it clears in mask0 and as the constructor parameter
     * position, so reordering or inserting a name means changing all of these together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "property_id",
        "search_id",
        "address",
        "latitude",
        "longitude",
        "description",
        "apartment_type",
        "housing_type",
        "area",
        "area_unit",
        "features",
        "rental_type",
        "available_from",
        "images",
        "property_owner",
        "notification_shown"
    )

    /**
     * One String delegate is reused for every string-typed key (property_id, search_id, address,
     * description, housing_type, property_owner), so the name passed here does not limit it to
     * property_id.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "property_id")

    /**
     * Requests the primitive double type; the same delegate reads latitude, longitude and area.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaPrimitiveType!!, emptySet(), "latitude")

    /**
     * Primitive int delegate, used only for apartment_type.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "apartment_type")

    private val areaUnitAdapter: JsonAdapter<AreaUnit> =
        moshi.adapter(AreaUnit::class.java, emptySet(), "area_unit")

    /**
     * A parameterised List<String> type is needed so Moshi resolves a list adapter with String
     * elements rather than a raw list.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "features")

    private val leaseTypeAdapter: JsonAdapter<LeaseType> =
        moshi.adapter(LeaseType::class.java, emptySet(), "rental_type")

    /**
     * Calendar is a platform class with no built-in Moshi adapter, so this lookup relies on the
     * Moshi instance passed in having one registered; otherwise building this adapter fails.
     */
    private val calendarAdapter: JsonAdapter<Calendar> =
        moshi.adapter(Calendar::class.java, emptySet(), "available_from")

    private val listOfApartmentImageAdapter: JsonAdapter<List<ApartmentImage>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ApartmentImage::class.java), emptySet(), "images")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "notification_shown")

    @Volatile
    private var constructorRef: Constructor<OfferedApartment>? = null

    override fun toString(): String {
        // The 38 is only an initial capacity hint for the builder; the returned text is the same
        // either way.
        return StringBuilder(38)
            .append("GeneratedJsonAdapter(")
            .append("OfferedApartment")
            .append(')')
            .toString()
    }

    /**
     * Reads exactly one JSON object and returns a new OfferedApartment; keys may arrive in any
     * order, unknown keys are skipped, and a key that appears twice keeps its last value because
     * the later read overwrites the local and clearing a cleared bit changes nothing. An empty
     * object leaves mask0 at -1 and takes the default-argument path with every property defaulted.
     */
    override fun fromJson(reader: JsonReader): OfferedApartment {
        var result: OfferedApartment
        reader.beginObject()
        // Each bit cleared in mask0 marks a property that was present in the JSON
        var mask0 = -1
        var propertyId: String? = null
        var searchId: String? = null
        var address: String? = null
        // Primitive-typed locals start at 0.0, 0 or false rather than null because the reflective
        // call below unboxes them into double, int and boolean parameters, where a null would make
        // newInstance throw; the constructor ignores a placeholder whenever its mask bit is still
        // set.
        var latitude: Double? = 0.0
        var longitude: Double? = 0.0
        var description: String? = null
        var apartmentType: Int? = 0
        var housingType: String? = null
        var area: Double? = 0.0
        var areaUnit: AreaUnit? = null
        var features: List<String>? = null
        var rentalType: LeaseType? = null
        var availableFrom: Calendar? = null
        var images: List<ApartmentImage>? = null
        var propertyOwner: String? = null
        var notificationShown: Boolean? = false
        while (reader.hasNext()) {
            // selectName compares the next name against the prepared options and returns its
            // index, or -1 when it matches none.
            when (reader.selectName(options)) {
                -1 -> {
                    // On -1 the name has not been consumed yet, so it is skipped first and then
                    // its value, whatever its shape, keeping the loop aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    propertyId = stringAdapter.fromJson(reader)
                    if (propertyId == null) {
                        // Util.unexpectedNull builds a JsonDataException naming the property and
                        // the reader's path; throwing it here keeps a JSON null from reaching a
                        // non-null constructor parameter.
                        throw Util.unexpectedNull(
                            "property_id",
                            "property_id",
                            reader
                        )
                    }
                    // Clearing bit 0 records that property_id was read; each later branch n clears
                    // bit n, for example apartment_type at index 6 uses 0xffffffbf, which is -1
                    // with bit 6 (value 64) off.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                1 -> {
                    searchId = stringAdapter.fromJson(reader)
                    if (searchId == null) {
                        throw Util.unexpectedNull(
                            "search_id",
                            "search_id",
                            reader
                        )
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                2 -> {
                    address = stringAdapter.fromJson(reader)
                    if (address == null) throw Util.unexpectedNull(
                        "address",
                        "address",
                        reader
                    )
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                3 -> {
                    latitude = doubleAdapter.fromJson(reader)
                    if (latitude == null) {
                        throw Util.unexpectedNull(
                            "latitude",
                            "latitude",
                            reader
                        )
                    }
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                4 -> {
                    longitude = doubleAdapter.fromJson(reader)
                    if (longitude == null) {
                        throw Util.unexpectedNull(
                            "longitude",
                            "longitude",
                            reader
                        )
                    }
                    mask0 = mask0 and 0xffffffef.toInt()
                }

                5 -> {
                    description = stringAdapter.fromJson(reader)
                    if (description == null) throw Util.unexpectedNull(
                        "description",
                        "description",
                        reader
                    )
                    mask0 = mask0 and 0xffffffdf.toInt()
                }

                6 -> {
                    apartmentType = intAdapter.fromJson(reader)
                    if (apartmentType == null) {
                        throw Util.unexpectedNull("apartment_type", "apartment_type", reader)
                    }
                    mask0 = mask0 and 0xffffffbf.toInt()
                }

                7 -> {
                    housingType = stringAdapter.fromJson(reader)
                    if (housingType == null) {
                        throw Util.unexpectedNull(
                            "housing_type",
                            "housing_type",
                            reader
                        )
                    }
                    mask0 = mask0 and 0xffffff7f.toInt()
                }

                8 -> {
                    area = doubleAdapter.fromJson(reader)
                    if (area == null) throw Util.unexpectedNull(
                        "area", "area",
                        reader
                    )
                    mask0 = mask0 and 0xfffffeff.toInt()
                }

                9 -> {
                    areaUnit = areaUnitAdapter.fromJson(reader)
                    if (areaUnit == null) {
                        throw Util.unexpectedNull(
                            "area_unit",
                            "area_unit",
                            reader
                        )
                    }
                    mask0 = mask0 and 0xfffffdff.toInt()
                }

                10 -> {
                    features = listOfStringAdapter.fromJson(reader)
                    if (features == null) {
                        throw Util.unexpectedNull(
                            "features",
                            "features",
                            reader
                        )
                    }
                    mask0 = mask0 and 0xfffffbff.toInt()
                }

                11 -> {
                    rentalType = leaseTypeAdapter.fromJson(reader)
                    if (rentalType == null) {
                        throw Util.unexpectedNull(
                            "rental_type",
                            "rental_type",
                            reader
                        )
                    }
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }

                12 -> {
                    availableFrom = calendarAdapter.fromJson(reader)
                    if (availableFrom == null) {
                        throw Util.unexpectedNull(
                            "available_from",
                            "available_from",
                            reader
                        )
                    }
                    mask0 = mask0 and 0xffffefff.toInt()
                }

                13 -> {
                    images = listOfApartmentImageAdapter.fromJson(reader)
                    if (images == null) {
                        throw Util.unexpectedNull("images", "images", reader)
                    }
                    mask0 = mask0 and 0xffffdfff.toInt()
                }

                14 -> {
                    propertyOwner = stringAdapter.fromJson(reader)
                    if (propertyOwner == null) {
                        throw Util.unexpectedNull(
                            "property_owner",
                            "property_owner",
                            reader
                        )
                    }
                    mask0 = mask0 and 0xffffbfff.toInt()
                }

                15 -> {
                    notificationShown = booleanAdapter.fromJson(reader)
                    if (notificationShown == null) {
                        throw Util.unexpectedNull(
                            "notification_shown",
                            "notification_shown",
                            reader
                        )
                    }
                    // notification_shown is index 15, the last option, so once all sixteen keys
                    // have been seen only bits 16 to 31 remain set.
                    mask0 = mask0 and 0xffff7fff.toInt()
                }
            }
        }
        // Consumes the closing brace so the caller's reader is positioned just after this object.
        reader.endObject()
        // 0xffff0000 is -1 with bits 0 to 15 cleared, which mask0 reaches only when all sixteen
        // keys were read; each of those branches threw on null, so every !! below holds and the
        // plain constructor is used.
        if (mask0 == 0xffff0000.toInt()) {
            result = OfferedApartment(
                property_id = propertyId!!,
                search_id = searchId!!,
                address = address!!,
                latitude = latitude!!,
                longitude = longitude!!,
                description = description!!,
                apartment_type = apartmentType!!,
                housing_type = housingType!!,
                area = area!!,
                area_unit = areaUnit!!,
                features = features!!,
                rental_type = rentalType!!,
                available_from = availableFrom!!,
                images = images!!,
                property_owner = propertyOwner!!,
                notification_shown = notificationShown!!
            )
        } else {
            // Missing properties: use the synthetic constructor that applies the defaults for the unset mask bits
            var localConstructor: Constructor<OfferedApartment>?
            localConstructor = this.constructorRef
            // The lookup runs only on the first read with a missing key; later reads reuse the
            // cached reference.
            if (localConstructor == null) {
                // The parameter list must match the default-argument constructor exactly: the
                // sixteen property types in declaration order, with primitive classes for the
                // double, int and boolean properties, then the int mask and the marker class; List
                // appears raw because generic parameters are erased at runtime.
                localConstructor = OfferedApartment::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    java.lang.Double.TYPE,
                    java.lang.Double.TYPE,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    java.lang.Double.TYPE,
                    AreaUnit::class.java,
                    List::class.java,
                    LeaseType::class.java,
                    Calendar::class.java,
                    List::class.java,
                    String::class.java,
                    java.lang.Boolean.TYPE,
                    Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                this.constructorRef = localConstructor
            }
            // Set bits in the mask tell the constructor which parameters to replace with their
            // defaults; an object lacking only notification_shown gives mask0 0xffff8000 (bit 15
            // set), so only that property is defaulted. Bits 16 and up stay set but match no
            // parameter, and the trailing null fills the marker parameter.
            result = localConstructor!!.newInstance(
                propertyId,
                searchId,
                address,
                latitude,
                longitude,
                description,
                apartmentType,
                housingType,
                area,
                areaUnit,
                features,
                rentalType,
                availableFrom,
                images,
                propertyOwner,
                notificationShown,
                mask0,
                null
            )
        }
        return result
    }

    /**
     * Writes obj as one JSON object with all sixteen keys in the options order, each through the
     * same delegate that reads it; key order does not matter to fromJson, which matches by name. A
     * null obj throws NullPointerException, so nullable values must go through nullSafe().
     */
    override fun toJson(writer: JsonWriter, obj: OfferedApartment?) {
        if (obj == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("property_id")
        stringAdapter.toJson(writer, obj.property_id)
        writer.name("search_id")
        stringAdapter.toJson(writer, obj.search_id)
        writer.name("address")
        stringAdapter.toJson(writer, obj.address)
        writer.name("latitude")
        doubleAdapter.toJson(writer, obj.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, obj.longitude)
        writer.name("description")
        stringAdapter.toJson(writer, obj.description)
        writer.name("apartment_type")
        intAdapter.toJson(writer, obj.apartment_type)
        writer.name(
            "housing_type"
        )
        stringAdapter.toJson(writer, obj.housing_type)
        writer.name("area")
        doubleAdapter.toJson(writer, obj.area)
        writer.name("area_unit")
        areaUnitAdapter.toJson(writer, obj.area_unit)
        writer.name("features")
        listOfStringAdapter.toJson(writer, obj.features)
        writer.name("rental_type")
        leaseTypeAdapter.toJson(writer, obj.rental_type)
        writer.name("available_from")
        calendarAdapter.toJson(writer, obj.available_from)
        writer.name("images")
        listOfApartmentImageAdapter.toJson(writer, obj.images)
        writer.name("property_owner")
        stringAdapter.toJson(writer, obj.property_owner)
        writer.name("notification_shown")
        // Every key is written even when its value equals the constructor default, so reading this
        // output back fills all sixteen mask bits and takes the plain constructor path.
        booleanAdapter.toJson(writer, obj.notification_shown)
        writer.endObject()
    }
}
