/*
 * Converts EditableDeposit to and from a JSON object, using wire names equal to the Kotlin
 * property names. The constructor asks Moshi for one delegate adapter per property type, and
 * fromJson and toJson route each field through those delegates. fromJson records which fields
 * appeared in a bit mask. It then calls either the primary constructor or, when any field is
 * absent, the Kotlin defaults constructor, which it finds by reflection and caches in
 * constructorRef. Apart from that cached constructor, the adapter keeps no state between calls.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import java.lang.reflect.Constructor
import java.util.Calendar
import java.util.UUID

/**
 * moshi is used only here, to look up delegates. How UUID, Calendar and the enums are encoded
 * depends on the adapters registered in that Moshi instance.
 */
class EditableDepositJsonAdapter(moshi: Moshi) : JsonAdapter<EditableDeposit>() {
  /**
   * Volatile, so a constructor found on one thread is visible to others. Concurrent first calls
   * may each do the lookup, and each finds an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<EditableDeposit>? = null

  /**
   * Each name's position in this list is the index that selectName returns, so the branches in
   * fromJson depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("tenant_email", "tenant_phone_number",
      "landlord_id", "landlord_name", "landlord_email", "landlord_phone_number", "property_id",
      "property_address", "property_rent", "property_rent_currency", "lease_start_time", "level",
      "billing_interval")

  /**
   * One String adapter serves all seven string fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "tenant_email")

  /**
   * Shared by landlord_id and property_id. Unlike the string fields, these accept and store a JSON
   * null.
   */
  private val nullableUUIDAdapter: JsonAdapter<UUID?> = moshi.adapter<UUID?>(UUID::class.java,
      emptySet(), "landlord_id")

  /**
   * javaPrimitiveType requests the adapter for primitive int.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "property_rent")

  private val nullableCalendarAdapter: JsonAdapter<Calendar?> =
      moshi.adapter<Calendar?>(Calendar::class.java, emptySet(), "lease_start_time")

  private val depositLevelAdapter: JsonAdapter<DepositLevel> =
      moshi.adapter<DepositLevel>(DepositLevel::class.java, emptySet(), "level")

  private val depositBillingIntervalAdapter: JsonAdapter<DepositBillingInterval> =
      moshi.adapter<DepositBillingInterval>(DepositBillingInterval::class.java, emptySet(),
      "billing_interval")

  /**
   * 37 is the exact length of GeneratedJsonAdapter(EditableDeposit), so the builder never has to
   * grow.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("EditableDeposit").append(')')
    } 

  /**
   * Fields may arrive in any order or be absent. If a name repeats, the last value read is kept. A
   * JSON null in any field other than the two UUIDs and lease_start_time throws.
   */
  override fun fromJson(reader: JsonReader): EditableDeposit {
    var tenantEmail: String? = null
    var tenantPhoneNumber: String? = null
    var landlordId: UUID? = null
    var landlordName: String? = null
    var landlordEmail: String? = null
    var landlordPhoneNumber: String? = null
    var propertyId: UUID? = null
    var propertyAddress: String? = null
    // This 0 never reaches the result on its own: if property_rent is absent, its mask bit stays
    // set and the defaults constructor substitutes the declared default.
    var propertyRent: Int? = 0
    var propertyRentCurrency: String? = null
    var leaseStartTime: Calendar? = null
    var level: DepositLevel? = null
    var billingInterval: DepositBillingInterval? = null
    // A cleared bit marks a parameter read from JSON; set bits fall back to the constructor default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any name not in options, and that case falls to the last branch.
      when (reader.selectName(options)) {
        0 -> {
          tenantEmail = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("tenant_email", "tenant_email", reader)
          // Branch n clears bit 1 shl n, so 13 bits track the 13 parameters.
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          tenantPhoneNumber = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("tenant_phone_number", "tenant_phone_number", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          landlordId = nullableUUIDAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          landlordName = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("landlord_name", "landlord_name", reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          landlordEmail = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("landlord_email", "landlord_email", reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          landlordPhoneNumber = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("landlord_phone_number", "landlord_phone_number", reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          propertyId = nullableUUIDAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          propertyAddress = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("property_address", "property_address", reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          // A JSON null here throws rather than falling back to 0.
          propertyRent = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("property_rent", "property_rent", reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          propertyRentCurrency = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("property_rent_currency", "property_rent_currency", reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          leaseStartTime = nullableCalendarAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          level = depositLevelAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("level", "level", reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          billingInterval = depositBillingIntervalAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("billing_interval", "billing_interval", reader)
          mask0 = mask0 and 0x1000.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName consumes the unmatched name and skipValue discards its whole value, including
          // nested objects, so the loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The all-read value has only the low 13 bits clear. For input with just tenant_email and
    // level, mask0 becomes 0xfffff7fe, so this test fails and the defaults path runs.
    if (mask0 == 0xffffe000.toInt()) {
      // Every parameter was read, so the primary constructor is called directly.
      return EditableDeposit(
          tenant_email = tenantEmail as String,
          tenant_phone_number = tenantPhoneNumber as String,
          landlord_id = landlordId,
          landlord_name = landlordName as String,
          landlord_email = landlordEmail as String,
          landlord_phone_number = landlordPhoneNumber as String,
          property_id = propertyId,
          property_address = propertyAddress as String,
          property_rent = propertyRent as Int,
          property_rent_currency = propertyRentCurrency as String,
          lease_start_time = leaseStartTime,
          level = level as DepositLevel,
          billing_interval = billingInterval as DepositBillingInterval
      )
    }
    // Some parameters are missing: the synthetic defaults constructor fills them in from the mask.
    val localConstructor: Constructor<EditableDeposit> = this.constructorRef
        ?: EditableDeposit::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            UUID::class.java, String::class.java, String::class.java, String::class.java,
            UUID::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java,
            Calendar::class.java, DepositLevel::class.java, DepositBillingInterval::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          // After the first lookup, the constructor is stored so that later partial inputs skip
          // the reflective search. The parameter list is the 13 properties plus an int mask and
          // the DefaultConstructorMarker, which is the shape Kotlin generates for a constructor
          // with default values.
          this.constructorRef = it }
    // Absent fields are passed as their null or 0 placeholders. For each set bit in mask0, the
    // defaults constructor ignores that argument and uses the declared default; for example, an
    // absent level becomes TWO_MONTHS.
    return localConstructor.newInstance(
        tenantEmail,
        tenantPhoneNumber,
        landlordId,
        landlordName,
        landlordEmail,
        landlordPhoneNumber,
        propertyId,
        propertyAddress,
        propertyRent,
        propertyRentCurrency,
        leaseStartTime,
        level,
        billingInterval,
        mask0,
        /* DefaultConstructorMarker */ null
    )
  }

  /**
   * Writes all thirteen names in declaration order. Null UUID or Calendar values are handed to
   * their delegates as null, and whether that name and null pair appears in the output depends on
   * the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: EditableDeposit?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("tenant_email")
    stringAdapter.toJson(writer, value_.tenant_email)
    writer.name("tenant_phone_number")
    stringAdapter.toJson(writer, value_.tenant_phone_number)
    writer.name("landlord_id")
    nullableUUIDAdapter.toJson(writer, value_.landlord_id)
    writer.name("landlord_name")
    stringAdapter.toJson(writer, value_.landlord_name)
    writer.name("landlord_email")
    stringAdapter.toJson(writer, value_.landlord_email)
    writer.name("landlord_phone_number")
    stringAdapter.toJson(writer, value_.landlord_phone_number)
    writer.name("property_id")
    nullableUUIDAdapter.toJson(writer, value_.property_id)
    writer.name("property_address")
    stringAdapter.toJson(writer, value_.property_address)
    writer.name("property_rent")
    intAdapter.toJson(writer, value_.property_rent)
    writer.name("property_rent_currency")
    stringAdapter.toJson(writer, value_.property_rent_currency)
    writer.name("lease_start_time")
    nullableCalendarAdapter.toJson(writer, value_.lease_start_time)
    writer.name("level")
    depositLevelAdapter.toJson(writer, value_.level)
    writer.name("billing_interval")
    depositBillingIntervalAdapter.toJson(writer, value_.billing_interval)
    writer.endObject()
  }
}
