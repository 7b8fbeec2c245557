/*
 * Converts a Search to and from a JSON object using Moshi. fromJson matches each key to its index
 * in options, decodes the value with the adapter for that field's type, and clears one bit of
 * mask0 for each key it sees. Unknown keys are skipped. If all nineteen keys were present, it
 * calls the Search constructor directly. Otherwise it calls, through reflection, the Search
 * constructor that takes the mask and applies defaults for the missing fields, and caches that
 * constructor in constructorRef. toJson writes all nineteen keys in the same order as options.
 */
package com.dravafen.igglo.model

import com.dravafen.igglo.internals.SerializeJsonNull
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Calendar

class SearchJsonAdapter(moshi: Moshi) : JsonAdapter<Search>() {
  /**
   * The order here sets the index that selectName returns, so the when branches in fromJson and
   * their mask bits must follow it: key index n clears bit 1 shl n.
   */
  private val options = JsonReader.Options.of("search_id", "name", "latitude",
      "longitude", "radius", "monthly_rent", "housing_types", "apartment_types", "features",
      "period_start", "rental_type", "min_size", "max_size", "purchased", "expires", "status",
      "times_listed", "times_clicked", "times_matched")

  /**
   * Each adapter is looked up once, when the adapter is built, and is reused for every field of
   * its type. The last argument only names a field for Moshi's error messages.
   */
  private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(),
      "search_id")

  private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "name")

  private val doubleAdapter = moshi.adapter<Double>(Double::class.java, emptySet(),
      "latitude")

  private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "radius")

  private val listOfStringAdapter = moshi.adapter<List<String>>(Types.newParameterizedType(
      List::class.java, String::class.java), emptySet(), "housing_types")

  private val listOfIntAdapter = moshi.adapter<List<Int>>(Types.newParameterizedType(List::class.java, Integer::class.java),
      emptySet(), "apartment_types")

  private val nullableListOfStringAdapter = moshi.adapter<List<String>?>(Types.newParameterizedType(
      List::class.java, String::class.java), emptySet(), "features")

  private val nullableCalendarAdapter = moshi.adapter<Calendar?>(Calendar::class.java, emptySet(),
      "period_start")

  private val nullableLeaseTypeAdapter = moshi.adapter<LeaseType?>(LeaseType::class.java,
      emptySet(), "rental_type")

  /**
   * This is looked up with the SerializeJsonNull qualifier, so it can differ from doubleAdapter.
   * Both min_size and max_size go through it.
   */
  private val nullableDoubleAtSerializeJsonNullAdapter = moshi.adapter<Double?>(Double::class.javaObjectType,
      setOf(SerializeJsonNull()), "min_size")

  private val nullableSearchStatusAdapter = moshi.adapter<SearchStatus?>(SearchStatus::class.java,
      emptySet(), "status")

  private val nullableIntAdapter = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "times_listed")

  /**
   * Filled lazily on the first decode that has missing keys. Volatile makes the cached value
   * visible across threads; a race between threads only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<Search>? = null

  override fun fromJson(reader: JsonReader): Search {
    var searchId: String? = null
    var name: String? = null
    var latitude = 0.0
    var longitude = 0.0
    var radius = 0
    var monthlyRent = 0
    var housingTypes: List<String>? = null
    var apartmentTypes: List<Int>? = null
    var features: List<String>? = null
    var periodStart: Calendar? = null
    var rentalType: LeaseType? = null
    var minSize: Double? = null
    var maxSize: Double? = null
    var purchased: Calendar? = null
    var expires: Calendar? = null
    var status: SearchStatus? = null
    var timesListed: Int? = null
    var timesClicked: Int? = null
    var timesMatched: Int? = null
    // All bits start set. Bit n stays set while key n is absent. For example, if only
    // times_matched is missing, bit 0x40000 survives and the mask ends as 0xfffc0000.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are consumed, name and value together, so that the reader stays aligned
          // on the next key.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null still counts as present and clears the bit, so Search receives
          // null rather than its default.
          searchId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          // The non-null adapters return null for a JSON null, and that becomes a
          // JsonDataException that names the field and the reader's path.
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          latitude =
              doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude", "latitude", reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          longitude =
              doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude", "longitude", reader)
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          radius = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("radius", "radius", reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          monthlyRent = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("monthly_rent", "monthly_rent",
              reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          housingTypes = listOfStringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("housing_types", "housing_types", reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          apartmentTypes = listOfIntAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("apartment_types", "apartment_types", reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          features = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          periodStart = nullableCalendarAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          rentalType = nullableLeaseTypeAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          minSize = nullableDoubleAtSerializeJsonNullAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          maxSize = nullableDoubleAtSerializeJsonNullAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        13 -> {
          purchased = nullableCalendarAdapter.fromJson(reader)
          mask0 = mask0 and 0x2000.inv()
        }
        14 -> {
          expires = nullableCalendarAdapter.fromJson(reader)
          mask0 = mask0 and 0x4000.inv()
        }
        15 -> {
          status = nullableSearchStatusAdapter.fromJson(reader)
          mask0 = mask0 and 0x8000.inv()
        }
        16 -> {
          timesListed = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x10000.inv()
        }
        17 -> {
          timesClicked = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x20000.inv()
        }
        18 -> {
          timesMatched = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x40000.inv()
        }
      }
    }
    reader.endObject()
    // When all nineteen low bits are cleared and the upper thirteen are still set from -1, the
    // mask equals 0xfff80000, which means no defaults are needed.
    return if (mask0 == 0xfff80000.toInt()) {
      // These casts hold because bits 1, 6 and 7 are cleared only after a non-null value has been
      // assigned.
      Search(
          search_id = searchId,
          name = name as String,
          latitude = latitude,
          longitude = longitude,
          radius = radius,
          monthly_rent = monthlyRent,
          housing_types = housingTypes as List<String>,
          apartment_types = apartmentTypes as List<Int>,
          features = features,
          period_start = periodStart,
          rental_type = rentalType,
          min_size = minSize,
          max_size = maxSize,
          purchased = purchased,
          expires = expires,
          status = status,
          times_listed = timesListed,
          times_clicked = timesClicked,
          times_matched = timesMatched
      )
    } else {
      val constructorToUse: Constructor<Search>
      val localConstructor = constructorRef
      if (localConstructor == null) {
        // The parameters are the nineteen field types, with primitives where the field cannot be
        // null, followed by an Int mask and a marker type. That shape is the constructor Kotlin
        // provides for default arguments.
        constructorToUse = Search::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, List::class.java,
            List::class.java, List::class.java, Calendar::class.java, LeaseType::class.java,
            Double::class.javaObjectType, Double::class.javaObjectType, Calendar::class.java,
            Calendar::class.java, SearchStatus::class.java, Int::class.javaObjectType,
            Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)!!
        constructorRef = constructorToUse
      } else {
        constructorToUse = localConstructor
      }
      // Primitives are boxed for reflection. mask0 tells the constructor which parameters to
      // replace with their defaults, and null fills the marker slot.
      val result = constructorToUse.newInstance(
          searchId,
          name,
          latitude,
          longitude,
          radius,
          monthlyRent,
          housingTypes,
          apartmentTypes,
          features,
          periodStart,
          rentalType,
          minSize,
          maxSize,
          purchased,
          expires,
          status,
          timesListed,
          timesClicked,
          timesMatched,
          mask0,
          null
      )
      result
    }
  }

  /**
   * Every key is written, even when its value is null. Whether a null shows up as null or the key
   * is dropped depends on the writer's serializeNulls setting and on the adapter used.
   */
  override fun toJson(writer: JsonWriter, value_: Search?) {
    // This adapter does not accept a null Search, so nullable values need the nullSafe() wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("search_id")
    nullableStringAdapter.toJson(writer, value_.search_id)

    writer.name("name")
    stringAdapter.toJson(writer, value_.name)

    writer.name("latitude")
    doubleAdapter.toJson(writer, value_.latitude)

    writer.name("longitude")
    doubleAdapter.toJson(writer, value_.longitude)

    writer.name("radius")
    intAdapter.toJson(writer, value_.radius)

    writer.name("monthly_rent")
    intAdapter.toJson(writer, value_.monthly_rent)

    writer.name("housing_types")
    listOfStringAdapter.toJson(writer, value_.housing_types)

    writer.name("apartment_types")
    listOfIntAdapter.toJson(writer, value_.apartment_types)

    writer.name("features")
    nullableListOfStringAdapter.toJson(writer, value_.features)

    writer.name("period_start")
    nullableCalendarAdapter.toJson(writer, value_.period_start)

    writer.name("rental_type")
    nullableLeaseTypeAdapter.toJson(writer, value_.rental_type)

    writer.name("min_size")
    nullableDoubleAtSerializeJsonNullAdapter.toJson(writer, value_.min_size)

    writer.name("max_size")
    nullableDoubleAtSerializeJsonNullAdapter.toJson(writer, value_.max_size)

    writer.name("purchased")
    nullableCalendarAdapter.toJson(writer, value_.purchased)

    writer.name("expires")
    nullableCalendarAdapter.toJson(writer, value_.expires)

    writer.name("status")
    nullableSearchStatusAdapter.toJson(writer, value_.status)

    writer.name("times_listed")
    nullableIntAdapter.toJson(writer, value_.times_listed)

    writer.name("times_clicked")
    nullableIntAdapter.toJson(writer, value_.times_clicked)

    writer.name("times_matched")
    nullableIntAdapter.toJson(writer, value_.times_matched)

    writer.endObject()
  }

  /**
   * The capacity of 28 is the exact length of "GeneratedJsonAdapter(Search)".
   */
  override fun toString(): String = buildString(28) {
    append("GeneratedJsonAdapter(").append("Search").append(')')
  }
}
