/*
 * Holds one invoice line and carries it across Android processes by writing its fields to a Parcel
 * in a fixed order, which the private creator reads back in exactly the same order. The nested
 * metadata and period objects write and read their own slice of the same parcel in the middle of
 * that sequence. JSON conversion is done separately by the Moshi adapter in
 * InvoiceLineItemJsonAdapter.
 */
package com.dravafen.igglo.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * Line item on an invoice.
 */
@JsonClass(generateAdapter = true)
data class InvoiceLineItem (
    val id: String = UUID.randomUUID().toString(),
    val amount: Int = 0,
    val currency: String = "eur",
    val description: String = "",
    val discountable: Boolean = false,
    val invoice_item: String = "",
    val metadata: InvoiceLineItemMetadata = InvoiceLineItemMetadata(),
    val period: InvoiceLineItemPeriod = InvoiceLineItemPeriod(),
    val quantity: Int? = null,
    val subscription: String? = null,
    val subscriptionItem: String? = null,
    val type: InvoiceLineItemType = InvoiceLineItemType.invoiceitem,
) : Parcelable {
    /**
     * Each read must match the write order in writeToParcel, or every later field shifts. The !!
     * reads throw if the parcel held null where a non-null string is expected.
     */
    private class InvoiceLineItemCreator : Parcelable.Creator<InvoiceLineItem> {
        override fun createFromParcel(parcel: Parcel): InvoiceLineItem {
            return InvoiceLineItem(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                InvoiceLineItemMetadata.CREATOR.createFromParcel(parcel),
                InvoiceLineItemPeriod.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                },
                parcel.readString(),
                parcel.readString(),
                InvoiceLineItemType.valueOf(parcel.readString()!!),
            )
        }

        /**
         * Gives the framework an array of the requested size with every slot null, for it to fill.
         */
        override fun newArray(size: Int): Array<InvoiceLineItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The label for subscriptionItem uses the JSON key name subscription_item rather than the
     * property name.
     */
    override fun toString(): String {
        return "InvoiceLineItem(id=$id, amount=$amount, currency=$currency, description=$description, " +
                "discountable=$discountable, invoice_item=$invoice_item, metadata=$metadata, " +
                "period=$period, quantity=$quantity, subscription=$subscription, " +
                "subscription_item=$subscriptionItem, type=$type)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(amount)
        out.writeString(currency)
        out.writeString(description)
        // Written as 1 or 0. The reader treats any nonzero int as true.
        out.writeInt(if (discountable) 1 else 0)
        out.writeString(invoice_item)
        metadata.writeToParcel(out, flags)
        period.writeToParcel(out, flags)
        // A 0/1 flag comes before the value so that a null quantity survives the round trip. The
        // reader checks the flag before reading a second int.
        if (quantity == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(quantity)
        }
        out.writeString(subscription)
        out.writeString(subscriptionItem)
        // Stored by enum name. When read back, a name missing from InvoiceLineItemType makes
        // valueOf throw IllegalArgumentException.
        out.writeString(type.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InvoiceLineItem> = InvoiceLineItemCreator()
    }
}
