/*
 * Converts Deposit objects to and from JSON objects whose snake_case keys are the names listed in
 * options. The constructor asks the supplied Moshi for one delegate adapter per property type, and
 * both directions reuse those delegates. Reading goes through the object key by key and keeps each
 * value in a local. It rejects nulls for non-null properties and records in a bitmask which keys
 * appeared. The mask then decides between a direct constructor call and a defaults constructor
 * that is found by reflection and cached in constructorRef. Writing emits all 29 keys in one fixed
 * order.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.Types
import java.lang.reflect.Constructor
import java.util.Calendar
import java.util.UUID

@Suppress("unused")
class DepositJsonAdapter(moshi: com.squareup.moshi.Moshi) : com.squareup.moshi.JsonAdapter<Deposit>() {
  /**
   * The position of each name here is the index that selectName returns. That same index is the
   * when branch and the bit cleared in mask0. Reordering or inserting a name without changing all
   * three, and the constructor argument order, would put values into the wrong property. Matching
   * is exact, so a key that differs in case or spelling takes the -1 branch and is skipped.
   */
  private val options: com.squareup.moshi.JsonReader.Options = com.squareup.moshi.JsonReader.Options.of("deposit_id",
      "contract_id", "created", "status", "cancellation_status", "canceled", "tenant_name",
      "tenant_email", "tenant_phone_number", "landlord_id", "landlord_name", "landlord_email",
      "landlord_phone_number", "property_id", "property_address", "property_rent",
      "property_rent_currency", "lease_start_time", "billing_interval", "level", "setup_fee",
      "recurring_fee", "currency", "landlord_accepts", "landlord_answered", "setup_fee_to_be_paid",
      "setup_fee_paid", "invoices", "discount")

  /**
   * All delegate lookups run once, when this adapter is built. If the Moshi instance cannot supply
   * an adapter for one of these types, the failure happens here rather than on the first parse.
   * This UUID adapter serves deposit_id alone; nullableUUIDAdapter covers landlord_id and
   * property_id.
   */
  private val uUIDAdapter: com.squareup.moshi.JsonAdapter<java.util.UUID> = moshi.adapter(UUID::class.java,
      kotlin.collections.emptySet(), "deposit_id")

  /**
   * Shared by all ten String properties, in both directions, even though it is requested under the
   * contract_id label.
   */
  private val stringAdapter: com.squareup.moshi.JsonAdapter<String> = moshi.adapter(String::class.java,
      kotlin.collections.emptySet(), "contract_id")

  /**
   * Serves created, lease_start_time and setup_fee_to_be_paid. The three nullable Calendar
   * properties use nullableCalendarAdapter instead.
   */
  private val calendarAdapter: com.squareup.moshi.JsonAdapter<java.util.Calendar> =
      moshi.adapter(Calendar::class.java, kotlin.collections.emptySet(), "created")

  private val depositStatusAdapter: com.squareup.moshi.JsonAdapter<com.dravafen.igglo.model.DepositStatus> =
      moshi.adapter(DepositStatus::class.java, kotlin.collections.emptySet(), "status")

  private val depositCancellationStatusAdapter: com.squareup.moshi.JsonAdapter<com.dravafen.igglo.model.DepositCancellationStatus> =
      moshi.adapter(DepositCancellationStatus::class.java, kotlin.collections.emptySet(),
          "cancellation_status")

  /**
   * Requested with the same type as calendarAdapter, so the two differ only in their Kotlin type.
   * Non-nullness for the three required dates is enforced by the checks in fromJson, not by the
   * delegate.
   */
  private val nullableCalendarAdapter: com.squareup.moshi.JsonAdapter<java.util.Calendar?> =
      moshi.adapter(Calendar::class.java, kotlin.collections.emptySet(), "canceled")

  private val nullableUUIDAdapter: com.squareup.moshi.JsonAdapter<java.util.UUID?> =
      moshi.adapter(UUID::class.java, kotlin.collections.emptySet(), "landlord_id")

  /**
   * Used for property_rent only; its value feeds a primitive int constructor parameter.
   */
  private val intAdapter: com.squareup.moshi.JsonAdapter<Int> = moshi.adapter(Int::class.java,
      kotlin.collections.emptySet(), "property_rent")

  private val depositBillingIntervalAdapter: com.squareup.moshi.JsonAdapter<com.dravafen.igglo.model.DepositBillingInterval> =
      moshi.adapter(DepositBillingInterval::class.java, kotlin.collections.emptySet(),
          "billing_interval")

  private val depositLevelAdapter: com.squareup.moshi.JsonAdapter<com.dravafen.igglo.model.DepositLevel> =
      moshi.adapter(DepositLevel::class.java, kotlin.collections.emptySet(), "level")

  /**
   * Serves both setup_fee and recurring_fee.
   */
  private val doubleAdapter: com.squareup.moshi.JsonAdapter<Double> =
      moshi.adapter(Double::class.java, kotlin.collections.emptySet(), "setup_fee")

  private val yesNoUnknownAdapter: com.squareup.moshi.JsonAdapter<com.dravafen.igglo.model.YesNoUnknown> =
      moshi.adapter(YesNoUnknown::class.java, kotlin.collections.emptySet(), "landlord_accepts")

  /**
   * Built from a parameterized List<Invoice> type, so element reading and writing go through
   * whatever adapter Moshi holds for Invoice. The list itself must be non-null.
   */
  private val listOfInvoiceAdapter: com.squareup.moshi.JsonAdapter<List<com.dravafen.igglo.model.Invoice>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Invoice::class.java),
          kotlin.collections.emptySet(), "invoices")

  private val nullableDiscountAdapter: com.squareup.moshi.JsonAdapter<com.dravafen.igglo.model.Discount?> =
      moshi.adapter(Discount::class.java, kotlin.collections.emptySet(), "discount")

  @Volatile
  private var constructorRef: Constructor<Deposit>? = null

  /**
   * The capacity matches the built text exactly: 20 characters, the parenthesis, the 7 of Deposit
   * and the closing parenthesis make 29.
   */
  override fun toString(): String = buildString(capacity = 29) {
      append("GeneratedJsonAdapter(").append("Deposit").append(')') }

  /**
   * The reader must sit at the start of an object; on a normal return it is just past that
   * object's end. An exception thrown by a delegate or a null check leaves the reader partway
   * through the object.
   */
  override fun fromJson(reader: com.squareup.moshi.JsonReader): Deposit {
    var depositId: UUID? = null
    var contractId: String? = null
    var created: Calendar? = null
    var status: com.dravafen.igglo.model.DepositStatus? = null
    var cancellationStatus: com.dravafen.igglo.model.DepositCancellationStatus? = null
    var canceled: Calendar? = null
    var tenantName: String? = null
    var tenantEmail: String? = null
    var tenantPhoneNumber: String? = null
    var landlordId: UUID? = null
    var landlordName: String? = null
    var landlordEmail: String? = null
    var landlordPhoneNumber: String? = null
    var propertyId: UUID? = null
    var propertyAddress: String? = null
    var propertyRent: Int?
    var propertyRentCurrency: String? = null
    var leaseStartTime: Calendar? = null
    var billingInterval: com.dravafen.igglo.model.DepositBillingInterval? = null
    var level: com.dravafen.igglo.model.DepositLevel? = null
    var setupFee: Double?
    var recurringFee: Double?
    var currency: String? = null
    var landlordAccepts: com.dravafen.igglo.model.YesNoUnknown? = null
    var landlordAnswered: Calendar? = null
    var setupFeeToBePaid: Calendar? = null
    var setupFeePaid: Calendar? = null
    var invoices: List<com.dravafen.igglo.model.Invoice>? = null
    var discount: com.dravafen.igglo.model.Discount? = null
    // All 32 bits start set, meaning absent, and option i clears bit i. Only bits 0 to 28 are ever
    // cleared, so a complete object leaves 0xe0000000. Example: if only canceled (bit 5) and
    // discount (bit 28) are missing, the mask ends as 0xe0000000 | 0x20 | 0x10000000 = 0xf0000020,
    // and the defaults path runs. Being one Int, the mask can track at most 32 properties.
    var mask0 = -1
    // Constructor.newInstance cannot pass null into a primitive int or double parameter, so these
    // three locals start with placeholders. When their key is absent, the bit stays set and the
    // constructor uses its own default in place of the zero.
    propertyRent = 0
    setupFee = 0.0
    recurringFee = 0.0
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any name not in options.
      when (reader.selectName(this.options)) {
        -1 -> {
          // The name and the value must both be skipped to keep the reader aligned on the next
          // key. Unknown keys are thus ignored, unless the reader was told to fail on unknown
          // names, in which case skipValue throws.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // fromJson is declared to return a nullable value, so even a required property must be
          // checked here.
          depositId = this.uUIDAdapter.fromJson(reader)
          if (depositId == null) {
            // The bit is cleared only after this check, so a JSON null for a required property
            // throws before it counts as present. The exception names the property, its JSON key
            // and the reader's path.
            throw com.squareup.moshi.internal.Util.unexpectedNull("deposit_id", "deposit_id", reader)
          }
          // A repeated key is read again and overwrites the earlier value. Clearing a bit that is
          // already clear changes nothing, so the last occurrence wins.
          mask0 = mask0 and (1).inv()
        }
        1 -> {
          contractId = this.stringAdapter.fromJson(reader)
          if (contractId == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("contract_id", "contract_id", reader)
          }
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          created = this.calendarAdapter.fromJson(reader)
          if (created == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("created", "created", reader)
          }
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          status = this.depositStatusAdapter.fromJson(reader)
          if (status == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("status", "status", reader)
          }
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          cancellationStatus = this.depositCancellationStatusAdapter.fromJson(reader)
          if (cancellationStatus == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("cancellation_status",
                "cancellation_status", reader)
          }
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          // Nullable properties accept an explicit JSON null and still clear their bit. A null
          // present in the input therefore reaches the constructor as null, whereas an absent key
          // leaves the bit set and lets the constructor supply its default.
          canceled = this.nullableCalendarAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          tenantName = this.stringAdapter.fromJson(reader)
          if (tenantName == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("tenant_name", "tenant_name",
                reader)
          }
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          tenantEmail = this.stringAdapter.fromJson(reader)
          if (tenantEmail == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("tenant_email", "tenant_email",
                reader)
          }
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          tenantPhoneNumber = this.stringAdapter.fromJson(reader)
          if (tenantPhoneNumber == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("tenant_phone_number",
                "tenant_phone_number", reader)
          }
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
          landlordId = this.nullableUUIDAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> {
          landlordName = this.stringAdapter.fromJson(reader)
          if (landlordName == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("landlord_name", "landlord_name",
                reader)
          }
          mask0 = mask0 and (1 shl 10).inv()
        }
        11 -> {
          landlordEmail = this.stringAdapter.fromJson(reader)
          if (landlordEmail == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("landlord_email", "landlord_email",
                reader)
          }
          mask0 = mask0 and (1 shl 11).inv()
        }
        12 -> {
          landlordPhoneNumber = this.stringAdapter.fromJson(reader)
          if (landlordPhoneNumber == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("landlord_phone_number",
                "landlord_phone_number", reader)
          }
          mask0 = mask0 and (1 shl 12).inv()
        }
        13 -> {
          propertyId = this.nullableUUIDAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 13).inv()
        }
        14 -> {
          propertyAddress = this.stringAdapter.fromJson(reader)
          if (propertyAddress == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("property_address",
                "property_address", reader)
          }
          mask0 = mask0 and (1 shl 14).inv()
        }
        15 -> {
          // This overwrites the placeholder 0. A JSON null here throws instead of leaving the
          // placeholder in place.
          propertyRent = this.intAdapter.fromJson(reader)
          if (propertyRent == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("property_rent", "property_rent",
                reader)
          }
          mask0 = mask0 and (1 shl 15).inv()
        }
        16 -> {
          propertyRentCurrency = this.stringAdapter.fromJson(reader)
          if (propertyRentCurrency == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("property_rent_currency",
                "property_rent_currency", reader)
          }
          mask0 = mask0 and (1 shl 16).inv()
        }
        17 -> {
          leaseStartTime = this.calendarAdapter.fromJson(reader)
          if (leaseStartTime == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("lease_start_time",
                "lease_start_time", reader)
          }
          mask0 = mask0 and (1 shl 17).inv()
        }
        18 -> {
          billingInterval = this.depositBillingIntervalAdapter.fromJson(reader)
          if (billingInterval == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("billing_interval",
                "billing_interval", reader)
          }
          mask0 = mask0 and (1 shl 18).inv()
        }
        19 -> {
          level = this.depositLevelAdapter.fromJson(reader)
          if (level == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("level", "level", reader)
          }
          mask0 = mask0 and (1 shl 19).inv()
        }
        20 -> {
          // Any JSON number is accepted here, so an integer such as 150 arrives as 150.0.
          setupFee = this.doubleAdapter.fromJson(reader)
          if (setupFee == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("setup_fee", "setup_fee", reader)
          }
          mask0 = mask0 and (1 shl 20).inv()
        }
        21 -> {
          recurringFee = this.doubleAdapter.fromJson(reader)
          if (recurringFee == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("recurring_fee", "recurring_fee",
                reader)
          }
          mask0 = mask0 and (1 shl 21).inv()
        }
        22 -> {
          currency = this.stringAdapter.fromJson(reader)
          if (currency == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("currency", "currency", reader)
          }
          mask0 = mask0 and (1 shl 22).inv()
        }
        23 -> {
          landlordAccepts = this.yesNoUnknownAdapter.fromJson(reader)
          if (landlordAccepts == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("landlord_accepts",
                "landlord_accepts", reader)
          }
          mask0 = mask0 and (1 shl 23).inv()
        }
        24 -> {
          landlordAnswered = this.nullableCalendarAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 24).inv()
        }
        25 -> {
          setupFeeToBePaid = this.calendarAdapter.fromJson(reader)
          if (setupFeeToBePaid == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("setup_fee_to_be_paid",
                "setup_fee_to_be_paid", reader)
          }
          mask0 = mask0 and (1 shl 25).inv()
        }
        26 -> {
          setupFeePaid = this.nullableCalendarAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 26).inv()
        }
        27 -> {
          // An empty array is a present, non-null value and clears bit 27 like any other list.
          invoices = this.listOfInvoiceAdapter.fromJson(reader)
          if (invoices == null) {
            throw com.squareup.moshi.internal.Util.unexpectedNull("invoices", "invoices", reader)
          }
          mask0 = mask0 and (1 shl 27).inv()
        }
        28 -> {
          // discount is the last option, so bit 28 is the highest bit that is ever cleared.
          discount = this.nullableDiscountAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 28).inv()
        }
      }
    }
    // Consumes the closing brace before any construction. If construction then fails, the whole
    // object has already been read.
    reader.endObject()
    // All 29 properties were present: call the primary constructor directly
    if (mask0 == 0xe0000000.toInt()) {
      // Reaching this branch means bits 0 to 28 were all cleared. Every required branch throws
      // before clearing its bit when it reads null, so each cast below holds. The nullable
      // properties pass through without a cast.
      @Suppress("UNCHECKED_CAST")
      return Deposit(
        depositId as UUID,
        contractId as String,
        created as Calendar,
        status as DepositStatus,
        cancellationStatus as DepositCancellationStatus,
        canceled,
        tenantName as String,
        tenantEmail as String,
        tenantPhoneNumber as String,
        landlordId,
        landlordName as String,
        landlordEmail as String,
        landlordPhoneNumber as String,
        propertyId,
        propertyAddress as String,
        propertyRent as Int,
        propertyRentCurrency as String,
        leaseStartTime as Calendar,
        billingInterval as DepositBillingInterval,
        level as DepositLevel,
        setupFee as Double,
        recurringFee as Double,
        currency as String,
        landlordAccepts as YesNoUnknown,
        landlordAnswered,
        setupFeeToBePaid as Calendar,
        setupFeePaid,
        invoices as List<Invoice>,
        discount
      )
    } else {
      // Some properties are missing: use the synthetic defaults constructor with the mask
      val localConstructor: Constructor<Deposit> = this.constructorRef
          ?: Deposit::class.java.getDeclaredConstructor(UUID::class.java, String::class.java,
              Calendar::class.java, DepositStatus::class.java, DepositCancellationStatus::class.java,
              Calendar::class.java, String::class.java, String::class.java, String::class.java,
              UUID::class.java, String::class.java, String::class.java, String::class.java,
              UUID::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java,
              Calendar::class.java, DepositBillingInterval::class.java, DepositLevel::class.java,
              Double::class.javaPrimitiveType, Double::class.javaPrimitiveType, String::class.java,
              YesNoUnknown::class.java, Calendar::class.java, Calendar::class.java,
              Calendar::class.java, List::class.java, Discount::class.java,
              Int::class.javaPrimitiveType,
              com.squareup.moshi.internal.Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              // Cached only after a successful lookup. The parameter list must match Deposit's
              // declared parameters in order, followed by the Int mask and the marker type;
              // otherwise getDeclaredConstructor throws NoSuchMethodException.
              this.constructorRef = it }
      // Arguments follow the same order as the parameter types. Absent primitives carry their 0 or
      // 0.0 placeholders, absent objects carry null, and mask0 marks which of them the constructor
      // should replace. The trailing null fills the marker parameter. An exception thrown inside
      // the constructor arrives wrapped by reflection.
      return localConstructor.newInstance(depositId, contractId, created, status, cancellationStatus,
          canceled, tenantName, tenantEmail, tenantPhoneNumber, landlordId, landlordName,
          landlordEmail, landlordPhoneNumber, propertyId, propertyAddress, propertyRent,
          propertyRentCurrency, leaseStartTime, billingInterval, level, setupFee, recurringFee,
          currency, landlordAccepts, landlordAnswered, setupFeeToBePaid, setupFeePaid, invoices,
          discount, mask0, null)
    }
  }

  /**
   * Writes all 29 names in the same order as options, whether or not a value is null. Nulls in
   * nullable properties are handed to their adapters, and whether they appear in the output is up
   * to those adapters and the writer's settings.
   */
  override fun toJson(writer: com.squareup.moshi.JsonWriter, value_: Deposit?) {
    // Rejects a null Deposit instead of writing a JSON null; callers that need null output go
    // through the nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("deposit_id")
    this.uUIDAdapter.toJson(writer, value_.deposit_id)
    writer.name("contract_id")
    this.stringAdapter.toJson(writer, value_.contract_id)
    writer.name("created")
    this.calendarAdapter.toJson(writer, value_.created)
    writer.name("status")
    this.depositStatusAdapter.toJson(writer, value_.status)
    writer.name("cancellation_status")
    this.depositCancellationStatusAdapter.toJson(writer, value_.cancellation_status)
    writer.name("canceled")
    this.nullableCalendarAdapter.toJson(writer, value_.canceled)
    writer.name("tenant_name")
    this.stringAdapter.toJson(writer, value_.tenant_name)
    writer.name("tenant_email")
    this.stringAdapter.toJson(writer, value_.tenant_email)
    writer.name("tenant_phone_number")
    this.stringAdapter.toJson(writer, value_.tenant_phone_number)
    writer.name("landlord_id")
    this.nullableUUIDAdapter.toJson(writer, value_.landlord_id)
    writer.name("landlord_name")
    this.stringAdapter.toJson(writer, value_.landlord_name)
    writer.name("landlord_email")
    this.stringAdapter.toJson(writer, value_.landlord_email)
    writer.name("landlord_phone_number")
    this.stringAdapter.toJson(writer, value_.landlord_phone_number)
    writer.name("property_id")
    this.nullableUUIDAdapter.toJson(writer, value_.property_id)
    writer.name("property_address")
    this.stringAdapter.toJson(writer, value_.property_address)
    writer.name("property_rent")
    // Written as a JSON number through the same Int delegate used for reading, so the written
    // value can be parsed back into property_rent.
    this.intAdapter.toJson(writer, value_.property_rent)
    writer.name("property_rent_currency")
    this.stringAdapter.toJson(writer, value_.property_rent_currency)
    writer.name("lease_start_time")
    this.calendarAdapter.toJson(writer, value_.lease_start_time)
    writer.name("billing_interval")
    this.depositBillingIntervalAdapter.toJson(writer, value_.billing_interval)
    writer.name("level")
    this.depositLevelAdapter.toJson(writer, value_.level)
    writer.name("setup_fee")
    this.doubleAdapter.toJson(writer, value_.setup_fee)
    writer.name("recurring_fee")
    this.doubleAdapter.toJson(writer, value_.recurring_fee)
    writer.name("currency")
    this.stringAdapter.toJson(writer, value_.currency)
    writer.name("landlord_accepts")
    this.yesNoUnknownAdapter.toJson(writer, value_.landlord_accepts)
    writer.name("landlord_answered")
    this.nullableCalendarAdapter.toJson(writer, value_.landlord_answered)
    writer.name("setup_fee_to_be_paid")
    this.calendarAdapter.toJson(writer, value_.setup_fee_to_be_paid)
    writer.name("setup_fee_paid")
    this.nullableCalendarAdapter.toJson(writer, value_.setup_fee_paid)
    writer.name("invoices")
    // Each element is written by the Invoice adapter that Moshi resolved for the list type, inside
    // a JSON array.
    this.listOfInvoiceAdapter.toJson(writer, value_.invoices)
    writer.name("discount")
    // Both the null and the non-null cases of discount go to the same delegate, which is the last
    // value written before the object closes.
    this.nullableDiscountAdapter.toJson(writer, value_.discount)
    writer.endObject()
  }
}
