/*
 * Converts Invoice objects to and from JSON objects with snake_case keys through Moshi. The
 * constructor asks the supplied Moshi for one delegate adapter per value type, and fromJson and
 * toJson reuse those delegates for each property of that type. fromJson reads keys in any order
 * into local variables and records in a bitmask which keys were seen. It then builds the Invoice
 * through the primary constructor when all 28 were present, or otherwise through a defaults
 * constructor found by reflection and cached in a volatile field. toJson writes the 28 properties
 * back under the same names in a fixed order.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Calendar

/**
 * The only state kept between calls is the cached constructor. All delegate adapters are resolved
 * once, here, when the instance is built, so reads and writes do no adapter lookups.
 */
class InvoiceJsonAdapter(moshi: Moshi) : JsonAdapter<Invoice>() {
    /**
     * Filled lazily by the first fromJson call that finds a key missing. Two threads may both look
     * the constructor up and both store it; volatile makes whichever reference was stored visible
     * to later reads on other threads.
     */
    @Volatile
    private var constructorRef: Constructor<Invoice>? = null

    /**
     * Order matters: selectName returns the position of the matched name here, and that position
     * picks the branch in fromJson and the bit cleared in mask0. Index 0 (id) is bit 0x1 and index
     * 27 (total) is bit 0x08000000. Inserting or reordering a name means shifting every later
     * branch, every later bit and the all-present constant.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "amount_due",
        "amount_paid",
        "amount_remaining",
        "attempt_count",
        "attempted",
        "auto_advance",
        "billing_reason",
        "charge",
        "collection_method",
        "created",
        "currency",
        "default_payment_method",
        "description",
        "due_date",
        "lines",
        "next_payment_attempt",
        "paid",
        "payment_intent",
        "period_end",
        "period_start",
        "requires_action",
        "statement_descriptor",
        "status",
        "status_transitions",
        "subscription",
        "subtotal",
        "total"
    )

    /**
     * Shared by id and currency, and requested exactly like nullableStringAdapter. A JSON null is
     * turned away by the null checks in fromJson, not by any difference in this adapter.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * Int::class.javaPrimitiveType asks Moshi for its primitive int adapter, which is used for the
     * six integer properties.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "amount_due")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "attempted")

    /**
     * Declared nullable, so fromJson stores whatever it returns, null included, without a check.
     */
    private val nullableInvoiceBillingReasonAdapter: JsonAdapter<InvoiceBillingReason?> =
        moshi.adapter(InvoiceBillingReason::class.java, emptySet(), "billing_reason")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "charge")

    private val invoiceCollectionMethodAdapter: JsonAdapter<InvoiceCollectionMethod> =
        moshi.adapter(InvoiceCollectionMethod::class.java, emptySet(), "collection_method")

    private val calendarAdapter: JsonAdapter<Calendar> =
        moshi.adapter(Calendar::class.java, emptySet(), "created")

    /**
     * Same request as calendarAdapter; only the declared type differs. That lets due_date and
     * next_payment_attempt keep a JSON null, while created, period_end and period_start throw on
     * one.
     */
    private val nullableCalendarAdapter: JsonAdapter<Calendar?> =
        moshi.adapter(Calendar::class.java, emptySet(), "due_date")

    /**
     * Types.newParameterizedType builds the List<InvoiceLineItem> type, so Moshi supplies a
     * collection adapter that hands each element to its adapter for InvoiceLineItem.
     */
    private val listOfInvoiceLineItemAdapter: JsonAdapter<List<InvoiceLineItem>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                InvoiceLineItem::class.java
            ), emptySet(), "lines"
        )

    private val invoiceStatusAdapter: JsonAdapter<InvoiceStatus> =
        moshi.adapter(InvoiceStatus::class.java, emptySet(), "status")

    private val invoiceStatusTransitionsAdapter: JsonAdapter<InvoiceStatusTransitions> =
        moshi.adapter(InvoiceStatusTransitions::class.java, emptySet(), "status_transitions")

    /**
     * Returns a fixed label naming the target type instead of the default object identity.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "Invoice" + ")"
    }

    /**
     * Expects the reader at the start of a JSON object and consumes it through its closing brace.
     * Each recognised key is decoded by its delegate; keys not in options are skipped whole. If a
     * key repeats, it is read again and the last value wins, with its bit simply staying cleared.
     * The method throws when a non-nullable property holds a JSON null. A missing key never throws
     * here; it only leaves its bit set for the defaults constructor.
     */
    override fun fromJson(reader: JsonReader): Invoice {
        var id: String? = null
        // Primitive-typed properties start at 0 or false because the defaults constructor takes
        // primitive parameters, and reflection cannot unbox null into them. When such a property
        // has a declared default and its key was absent, the set mask bit makes the constructor
        // use that default instead of this value.
        var amountDue: Int? = 0
        var amountPaid: Int? = 0
        var amountRemaining: Int? = 0
        var attemptCount: Int? = 0
        var attempted: Boolean? = false
        var autoAdvance: Boolean? = false
        var billingReason: InvoiceBillingReason? = null
        var charge: String? = null
        var collectionMethod: InvoiceCollectionMethod? = null
        var created: Calendar? = null
        var currency: String? = null
        var defaultPaymentMethod: String? = null
        var description: String? = null
        var dueDate: Calendar? = null
        var lines: List<InvoiceLineItem>? = null
        var nextPaymentAttempt: Calendar? = null
        var paid: Boolean? = false
        var paymentIntent: String? = null
        var periodEnd: Calendar? = null
        var periodStart: Calendar? = null
        var requiresAction: Boolean? = false
        var statementDescriptor: String? = null
        var status: InvoiceStatus? = null
        var statusTransitions: InvoiceStatusTransitions? = null
        var subscription: String? = null
        var subtotal: Int? = 0
        var total: Int? = 0
        // One bit per property; a cleared bit means the property was read from the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName matches the next key against options and returns its index. When the key
            // is not listed it returns -1 and leaves that key unread.
            when (reader.selectName(options)) {
                0 -> {
                    // The elvis turns a JSON null into the exception built by Util.unexpectedNull
                    // from the property name, the JSON name and the reader, so a null id never
                    // reaches the constructor. The same pattern guards every non-nullable property
                    // below.
                    id = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "id",
                            "id",
                            reader
                        )
                    // Clears bit 0 to record that id was present. For example, after reading only
                    // id and total, mask0 is -1 with bits 0x1 and 0x08000000 cleared, which is
                    // 0xF7FFFFFE.
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    amountDue = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "amount_due",
                            "amount_due",
                            reader
                        )
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    amountPaid = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "amount_paid",
                            "amount_paid",
                            reader
                        )
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    amountRemaining = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "amount_remaining",
                            "amount_remaining",
                            reader
                        )
                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    attemptCount = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "attempt_count",
                            "attempt_count",
                            reader
                        )
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    attempted = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "attempted",
                            "attempted",
                            reader
                        )
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    autoAdvance = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "auto_advance",
                            "auto_advance",
                            reader
                        )
                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    // Nullable properties skip the null check but still clear their bit. An
                    // explicit JSON null therefore counts as present and is passed to the
                    // constructor as null rather than falling back to a default.
                    billingReason = nullableInvoiceBillingReasonAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    charge = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    collectionMethod = invoiceCollectionMethodAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "collection_method",
                            "collection_method",
                            reader
                        )
                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    created = calendarAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "created",
                            "created",
                            reader
                        )
                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    currency = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "currency",
                            "currency",
                            reader
                        )
                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    defaultPaymentMethod = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00001000.inv()
                }
                13 -> {
                    description = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00002000.inv()
                }
                14 -> {
                    dueDate = nullableCalendarAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00004000.inv()
                }
                15 -> {
                    lines = listOfInvoiceLineItemAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "lines",
                            "lines",
                            reader
                        )
                    mask0 = mask0 and 0x00008000.inv()
                }
                16 -> {
                    nextPaymentAttempt = nullableCalendarAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00010000.inv()
                }
                17 -> {
                    paid = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "paid",
                            "paid",
                            reader
                        )
                    mask0 = mask0 and 0x00020000.inv()
                }
                18 -> {
                    paymentIntent = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00040000.inv()
                }
                19 -> {
                    periodEnd = calendarAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "period_end",
                            "period_end",
                            reader
                        )
                    mask0 = mask0 and 0x00080000.inv()
                }
                20 -> {
                    periodStart = calendarAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "period_start",
                            "period_start",
                            reader
                        )
                    mask0 = mask0 and 0x00100000.inv()
                }
                21 -> {
                    requiresAction = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "requires_action",
                            "requires_action",
                            reader
                        )
                    mask0 = mask0 and 0x00200000.inv()
                }
                22 -> {
                    statementDescriptor = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00400000.inv()
                }
                23 -> {
                    status = invoiceStatusAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "status",
                            "status",
                            reader
                        )
                    mask0 = mask0 and 0x00800000.inv()
                }
                24 -> {
                    statusTransitions = invoiceStatusTransitionsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "status_transitions",
                            "status_transitions",
                            reader
                        )
                    mask0 = mask0 and 0x01000000.inv()
                }
                25 -> {
                    subscription = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x02000000.inv()
                }
                26 -> {
                    subtotal = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "subtotal",
                            "subtotal",
                            reader
                        )
                    mask0 = mask0 and 0x04000000.inv()
                }
                27 -> {
                    total = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "total",
                            "total",
                            reader
                        )
                    mask0 = mask0 and 0x08000000.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName consumes the unmatched key, then skipValue discards its whole
                    // value, nested objects and arrays included, so the loop resumes at the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace. Construction waits until here, so a malformed or truncated
        // object fails before any Invoice is built.
        reader.endObject()
        // All 28 properties present: use the primary constructor directly.
        if (mask0 == -268435456) {
            // Reached only when all 28 low bits were cleared. Starting from -1, clearing bits 0x1
            // through 0x08000000 leaves just the top four bits, 0xF0000000, which is -268435456.
            // None of the !! below can fail, because a cleared bit means the key was read and its
            // null check passed.
            return Invoice(
                id = id!!,
                amount_due = amountDue!!,
                amount_paid = amountPaid!!,
                amount_remaining = amountRemaining!!,
                attempt_count = attemptCount!!,
                attempted = attempted!!,
                auto_advance = autoAdvance!!,
                billing_reason = billingReason,
                charge = charge,
                collection_method = collectionMethod!!,
                created = created!!,
                currency = currency!!,
                default_payment_method = defaultPaymentMethod,
                description = description,
                due_date = dueDate,
                lines = lines!!,
                next_payment_attempt = nextPaymentAttempt,
                paid = paid!!,
                payment_intent = paymentIntent,
                period_end = periodEnd!!,
                period_start = periodStart!!,
                requires_action = requiresAction!!,
                statement_descriptor = statementDescriptor,
                status = status!!,
                status_transitions = statusTransitions!!,
                subscription = subscription,
                subtotal = subtotal!!,
                total = total!!
            )
        }
        // Some properties missing: let the synthetic defaults constructor fill them in.
        val localConstructor: Constructor<Invoice> = this.constructorRef
            ?: Invoice::class.java.getDeclaredConstructor(
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                InvoiceBillingReason::class.java,
                String::class.java,
                InvoiceCollectionMethod::class.java,
                Calendar::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Calendar::class.java,
                List::class.java,
                Calendar::class.java,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                Calendar::class.java,
                Calendar::class.java,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                InvoiceStatus::class.java,
                InvoiceStatusTransitions::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The constructor looked up above takes the 28 property types, then one Int mask and the
        // DEFAULT_CONSTRUCTOR_MARKER class, which is the shape of Kotlin's constructor for default
        // arguments. getDeclaredConstructor throws NoSuchMethodException if Invoice has no
        // constructor of that shape. The locals go in declaration order, followed by mask0, whose
        // set bits mark absent properties, and null for the marker parameter. An exception thrown
        // inside the constructor arrives wrapped in InvocationTargetException.
        return localConstructor.newInstance(
            id,
            amountDue,
            amountPaid,
            amountRemaining,
            attemptCount,
            attempted,
            autoAdvance,
            billingReason,
            charge,
            collectionMethod,
            created,
            currency,
            defaultPaymentMethod,
            description,
            dueDate,
            lines,
            nextPaymentAttempt,
            paid,
            paymentIntent,
            periodEnd,
            periodStart,
            requiresAction,
            statementDescriptor,
            status,
            statusTransitions,
            subscription,
            subtotal,
            total,
            mask0,
            null
        )
    }

    /**
     * Writes one JSON object with keys in the same order as options, each value passed through the
     * same delegate that fromJson uses to read it.
     */
    override fun toJson(writer: JsonWriter, value_: Invoice?) {
        // Rejects a null Invoice instead of writing a JSON null; callers that need null output
        // must wrap this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("amount_due")
        intAdapter.toJson(writer, value_.amount_due)
        writer.name("amount_paid")
        intAdapter.toJson(writer, value_.amount_paid)
        writer.name("amount_remaining")
        intAdapter.toJson(writer, value_.amount_remaining)
        writer.name("attempt_count")
        intAdapter.toJson(writer, value_.attempt_count)
        writer.name("attempted")
        booleanAdapter.toJson(writer, value_.attempted)
        writer.name("auto_advance")
        booleanAdapter.toJson(writer, value_.auto_advance)
        writer.name("billing_reason")
        // Nullable properties go straight to their delegate, which receives null whenever the
        // property is null.
        nullableInvoiceBillingReasonAdapter.toJson(writer, value_.billing_reason)
        writer.name("charge")
        nullableStringAdapter.toJson(writer, value_.charge)
        writer.name("collection_method")
        invoiceCollectionMethodAdapter.toJson(writer, value_.collection_method)
        writer.name("created")
        calendarAdapter.toJson(writer, value_.created)
        writer.name("currency")
        stringAdapter.toJson(writer, value_.currency)
        writer.name("default_payment_method")
        nullableStringAdapter.toJson(writer, value_.default_payment_method)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value_.description)
        writer.name("due_date")
        nullableCalendarAdapter.toJson(writer, value_.due_date)
        writer.name("lines")
        listOfInvoiceLineItemAdapter.toJson(writer, value_.lines)
        writer.name("next_payment_attempt")
        nullableCalendarAdapter.toJson(writer, value_.next_payment_attempt)
        writer.name("paid")
        booleanAdapter.toJson(writer, value_.paid)
        writer.name("payment_intent")
        nullableStringAdapter.toJson(writer, value_.payment_intent)
        writer.name("period_end")
        calendarAdapter.toJson(writer, value_.period_end)
        writer.name("period_start")
        calendarAdapter.toJson(writer, value_.period_start)
        writer.name("requires_action")
        booleanAdapter.toJson(writer, value_.requires_action)
        writer.name("statement_descriptor")
        nullableStringAdapter.toJson(writer, value_.statement_descriptor)
        writer.name("status")
        invoiceStatusAdapter.toJson(writer, value_.status)
        writer.name("status_transitions")
        invoiceStatusTransitionsAdapter.toJson(writer, value_.status_transitions)
        writer.name("subscription")
        nullableStringAdapter.toJson(writer, value_.subscription)
        writer.name("subtotal")
        intAdapter.toJson(writer, value_.subtotal)
        writer.name("total")
        intAdapter.toJson(writer, value_.total)
        // Closes the object. If a delegate throws partway through, the writer is left with this
        // object still open.
        writer.endObject()
    }
}
