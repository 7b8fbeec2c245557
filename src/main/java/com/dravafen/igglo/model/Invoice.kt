/*
 * Holds one invoice that Moshi maps to and from JSON and that Android can pass through a Parcel.
 * Every property has a default, so a bare constructor call yields an open, automatically charged
 * eur invoice stamped with the current time. writeToParcel emits the properties in declaration
 * order and CREATOR.createFromParcel reads them back in that same order, so adding, removing or
 * reordering a property means changing both together. Line items and status transitions use their
 * own Parcel code.
 */
package com.dravafen.igglo.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.UUID

/**
 * Defaults are evaluated on each construction, so two default instances get different random ids
 * and separate Calendar objects.
 */
@JsonClass(generateAdapter = true)
data class Invoice(

    val id: String = UUID.randomUUID().toString(),

    val amount_due: Int = 0,
    val amount_paid: Int = 0,
    val amount_remaining: Int = 0,

    val attempt_count: Int = 0,

    val attempted: Boolean = false,

    val auto_advance: Boolean = false,

    val billing_reason: InvoiceBillingReason? = null,

    val charge: String? = null,

    val collection_method: InvoiceCollectionMethod = InvoiceCollectionMethod.charge_automatically,

    val created: Calendar = GregorianCalendar.getInstance(),

    val currency: String = "eur",

    val default_payment_method: String? = null,

    val description: String? = null,

    val due_date: Calendar? = null,

    val lines: List<InvoiceLineItem> = emptyList(),

    val next_payment_attempt: Calendar? = null,

    val paid: Boolean = false,

    val payment_intent: String? = null,

    val period_end: Calendar = GregorianCalendar.getInstance(),

    val period_start: Calendar = GregorianCalendar.getInstance(),

    val requires_action: Boolean = false,

    val statement_descriptor: String? = null,

    val status: InvoiceStatus = InvoiceStatus.open,

    val status_transitions: InvoiceStatusTransitions = InvoiceStatusTransitions(),

    val subscription: String? = null,

    val subtotal: Int = 0,

    val total: Int = 0
) : Parcelable {
    /**
     * Zero says the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans go out as ints, 1 for true and 0 for false, and enums as their name strings; the
     * reader reverses each encoding.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(amount_due)
        out.writeInt(amount_paid)
        out.writeInt(amount_remaining)
        out.writeInt(attempt_count)
        out.writeInt(if (attempted) 1 else 0)
        out.writeInt(if (auto_advance) 1 else 0)
        // The nullable enum gets a leading presence flag, 0 for null or 1 followed by the name,
        // since name cannot be read from null.
        if (billing_reason == null) out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeString(billing_reason.name)
        }
        out.writeString(charge)
        out.writeString(collection_method.name)
        // Calendars go through Java serialization; due_date and next_payment_attempt may be
        // written as null, which is why the reader casts those to Calendar? and the rest to
        // Calendar.
        out.writeSerializable(created)
        out.writeString(currency)
        out.writeString(default_payment_method)
        out.writeString(description)
        out.writeSerializable(due_date)
        // The count comes first so the reader knows how many items follow: two lines write 2 and
        // then each item's fields, and an empty list writes only 0.
        out.writeInt(lines.size)
        for (line in lines) {
            line.writeToParcel(out, flags)
        }
        out.writeSerializable(next_payment_attempt)
        out.writeInt(if (paid) 1 else 0)
        out.writeString(payment_intent)
        out.writeSerializable(period_end)
        out.writeSerializable(period_start)
        out.writeInt(if (requires_action) 1 else 0)
        out.writeString(statement_descriptor)
        out.writeString(status.name)
        // Written inline with no flag, so its CREATOR must consume exactly these values before
        // subscription is read.
        status_transitions.writeToParcel(out, flags)
        out.writeString(subscription)
        out.writeInt(subtotal)
        out.writeInt(total)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Invoice> = object : Parcelable.Creator<Invoice> {
            // The !! reads and valueOf calls assume the Parcel came from writeToParcel; a null
            // string there throws NullPointerException and an unknown enum name throws
            // IllegalArgumentException.
            override fun createFromParcel(parcel: Parcel): Invoice {
                return Invoice(
                    id = parcel.readString()!!,
                    amount_due = parcel.readInt(),
                    amount_paid = parcel.readInt(),
                    amount_remaining = parcel.readInt(),
                    attempt_count = parcel.readInt(),
                    attempted = parcel.readInt() != 0,
                    auto_advance = parcel.readInt() != 0,
                    billing_reason = if (parcel.readInt() == 0) null else InvoiceBillingReason.valueOf(
                        parcel.readString()!!
                    ),
                    charge = parcel.readString(),
                    collection_method = InvoiceCollectionMethod.valueOf(parcel.readString()!!),
                    created = parcel.readSerializable() as Calendar,
                    currency = parcel.readString()!!,
                    default_payment_method = parcel.readString(),
                    description = parcel.readString(),
                    due_date = parcel.readSerializable() as Calendar?,
                    lines = parcel.readInt().let { count ->
                        ArrayList<InvoiceLineItem>(count).apply {
                            // The list is presized to the count just read, and each item is
                            // decoded at the current Parcel position.
                            for (i in 0 until count) add(InvoiceLineItem.CREATOR.createFromParcel(parcel))
                        }
                    },
                    next_payment_attempt = parcel.readSerializable() as Calendar?,
                    paid = parcel.readInt() != 0,
                    payment_intent = parcel.readString(),
                    period_end = parcel.readSerializable() as Calendar,
                    period_start = parcel.readSerializable() as Calendar,
                    requires_action = parcel.readInt() != 0,
                    statement_descriptor = parcel.readString(),
                    status = InvoiceStatus.valueOf(parcel.readString()!!),
                    status_transitions = InvoiceStatusTransitions.CREATOR.createFromParcel(parcel),
                    subscription = parcel.readString(),
                    subtotal = parcel.readInt(),
                    total = parcel.readInt())
            }

            // Lets Android build typed Invoice arrays whose slots all start as null.
            override fun newArray(size: Int): Array<Invoice?> {
                return arrayOfNulls(size)
            }
        }
    }
}
