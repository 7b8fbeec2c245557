/*
 * Converts InvoiceLineItem to and from JSON with Moshi. fromJson matches each key to an index in
 * options and stores the value in a local. It also clears that index's bit in mask0. If all twelve
 * keys were present, it calls the constructor directly. Otherwise it calls Kotlin's synthetic
 * defaults constructor by reflection, so absent fields take their declared defaults. toJson writes
 * each field under the same key names, so output can be read back by fromJson.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import java.lang.reflect.Constructor

class InvoiceLineItemJsonAdapter(moshi: Moshi) : JsonAdapter<InvoiceLineItem>() {
    /**
     * The defaults constructor is looked up on first use and cached. Two threads may both look it
     * up, and each ends up with the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<InvoiceLineItem>? = null

    /**
     * selectName returns the position in this list, and the when branches in fromJson use those
     * same numbers. Reordering keys here requires renumbering the branches and their mask bits.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "amount", "currency", "description", "discountable", "invoice_item", "metadata", "period", "quantity", "subscription", "subscription_item", "type")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "amount")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "discountable")
    private val invoiceLineItemMetadataAdapter: JsonAdapter<InvoiceLineItemMetadata> = moshi.adapter(InvoiceLineItemMetadata::class.java, emptySet(), "metadata")
    private val invoiceLineItemPeriodAdapter: JsonAdapter<InvoiceLineItemPeriod> = moshi.adapter(InvoiceLineItemPeriod::class.java, emptySet(), "period")
    /**
     * The boxed Integer type lets quantity be read as null. The two String adapters come from the
     * same lookup and differ only in whether fromJson rejects a null result.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "quantity")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "subscription")
    private val invoiceLineItemTypeAdapter: JsonAdapter<InvoiceLineItemType> = moshi.adapter(InvoiceLineItemType::class.java, emptySet(), "type")

    override fun fromJson(reader: JsonReader): InvoiceLineItem {
        var id: String? = null
        // The defaults constructor takes amount and discountable as primitives, which cannot
        // receive null. So they start at placeholder values, which are ignored whenever their mask
        // bit stays set.
        var amount: Int? = 0
        var currency: String? = null
        var description: String? = null
        var discountable: Boolean? = false
        var invoiceItem: String? = null
        var metadata: InvoiceLineItemMetadata? = null
        var period: InvoiceLineItemPeriod? = null
        var quantity: Int? = null
        var subscription: String? = null
        var subscriptionItem: String? = null
        var type: InvoiceLineItemType? = null
        // All bits start set, and bit i is cleared when key i is read. For example, JSON holding
        // only id and amount leaves mask0 = -1 & ~1 & ~2 = 0xFFFFFFFC.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // For non-nullable fields, an explicit JSON null throws a JsonDataException
                    // instead of falling back to the default.
                    id = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("id", "id", reader)
                    mask0 = mask0 and 0x0001.inv()
                }
                1 -> {
                    amount = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("amount", "amount", reader)
                    mask0 = mask0 and 0x0002.inv()
                }
                2 -> {
                    currency = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("currency", "currency", reader)
                    mask0 = mask0 and 0x0004.inv()
                }
                3 -> {
                    description = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("description", "description", reader)
                    mask0 = mask0 and 0x0008.inv()
                }
                4 -> {
                    discountable = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("discountable", "discountable", reader)
                    mask0 = mask0 and 0x0010.inv()
                }
                5 -> {
                    invoiceItem =stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("invoice_item", "invoice_item", reader)
                    mask0 = mask0 and 0x0020.inv()
                }
                6 -> {
                    metadata = invoiceLineItemMetadataAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("metadata", "metadata", reader)
                    mask0 = mask0 and 0x0040.inv()
                }
                7 -> {
                    period = invoiceLineItemPeriodAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("period", "period", reader)
                    mask0 = mask0 and 0x0080.inv()
                }
                8 -> {
                    // Nullable fields accept JSON null and still clear their bit, so the null is
                    // passed on as given. If a key appears twice, the later value wins.
                    quantity = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0100.inv()
                }
                9 -> {
                    subscription = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0200.inv()
                }
                10 -> {
                    subscriptionItem = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x0400.inv()
                }
                11 -> {
                    type = invoiceLineItemTypeAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("type", "type", reader)
                    mask0 = mask0 and 0x0800.inv()
                }
                -1 -> {
                    // selectName returns -1 for keys not in options. Both the name and its value
                    // are skipped, so unknown fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffff000 is -1 with only the low twelve bits cleared, so it matches only when every
        // key was read. On that path each non-null cast is valid, because nulls were rejected on
        // read.
        return if (mask0 == 0xfffff000.toInt()) {
            InvoiceLineItem(
                id = id as String,
                amount = amount as Int,
                currency = currency as String,
                description = description as String,
                discountable = discountable as Boolean,
                invoice_item = invoiceItem as String,
                metadata = metadata as InvoiceLineItemMetadata,
                period = period as InvoiceLineItemPeriod,
                quantity = quantity,
                subscription = subscription,
                subscriptionItem = subscriptionItem,
                type = type as InvoiceLineItemType,
            )
        } else {
            // The synthetic constructor takes the twelve fields, then an int whose set bits select
            // defaults, then a marker parameter. mask0 can be passed unchanged because its set
            // bits are exactly the missing keys. Locals still null at those positions are ignored.
            val localConstructor: Constructor<InvoiceLineItem> = constructorRef
                ?: (InvoiceLineItem::class.java
                    .getDeclaredConstructor(
                        String::class.java, // id
                        Int::class.java, // amount
                        String::class.java, // currency
                        String::class.java, // description
                        Boolean::class.java, // discountable
                        String::class.java, // invoice_item
                        InvoiceLineItemMetadata::class.java, // metadata
                        InvoiceLineItemPeriod::class.java, // period
                        Int::class.javaObjectType, // quantity
                        String::class.java, // subscription
                        String::class.java, // subscriptionItem
                        InvoiceLineItemType::class.java, // type
                        Int::class.javaPrimitiveType, // mask0
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                        )
                        .also { constructorRef = it })
            // The final null fills the marker parameter.
            localConstructor.newInstance(
                    id,
                    amount,
                    currency,
                    description,
                    discountable,
                    invoiceItem,
                    metadata,
                    period,
                    quantity,
                    subscription,
                    subscriptionItem,
                    type,
                    mask0,
                    null
                )
        }
    }

    /**
     * A null value throws here instead of writing JSON null. Callers that need nulls must use
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: InvoiceLineItem?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // The key names must match the options list so that fromJson can read the output back.
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("amount")
        intAdapter.toJson(writer, value.amount)
        writer.name("currency")
        stringAdapter.toJson(writer, value.currency)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("discountable")
        booleanAdapter.toJson(writer, value.discountable)
        writer.name("invoice_item")
        stringAdapter.toJson(writer, value.invoice_item)
        writer.name("metadata")
        invoiceLineItemMetadataAdapter.toJson(writer, value.metadata)
        writer.name("period")
        invoiceLineItemPeriodAdapter.toJson(writer, value.period)
        writer.name("quantity")
        nullableIntAdapter.toJson(writer, value.quantity)
        writer.name("subscription")
        nullableStringAdapter.toJson(writer, value.subscription)
        // The Kotlin property subscriptionItem goes under the snake_case key that fromJson expects
        // at index 10.
        writer.name("subscription_item")
        nullableStringAdapter.toJson(writer, value.subscriptionItem)
        writer.name("type")
        invoiceLineItemTypeAdapter.toJson(writer, value.type)
        writer.endObject()
    }

    /**
     * Describes the adapter itself, not a value. 37 is only the initial capacity of the builder.
     */
    override fun toString(): String {
        return buildString(37) {
            append("GeneratedJsonAdapter(").append("InvoiceLineItem").append(')')
        }
    }
}
