/*
 * Records when an invoice was finalized, marked uncollectible, paid or voided; each time is
 * optional and null by default. The class is Parcelable: it writes the four Calendar values as
 * Serializable and reads them back through CREATOR in declaration order.
 */
package com.dravafen.igglo.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class InvoiceStatusTransitions(
        val finalized_at: Calendar? = null,
        val marked_uncollectible_at: Calendar? = null,
        val paid_at: Calendar? = null,
        val voided_at: Calendar? = null) : Parcelable {

    /**
     * Null times are written too, so every parcel holds four entries and the reader's casts to
     * Calendar? accept them.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(finalized_at)
        dest.writeSerializable(marked_uncollectible_at)
        dest.writeSerializable(paid_at)
        dest.writeSerializable(voided_at)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InvoiceStatusTransitions> =
            object : Parcelable.Creator<InvoiceStatusTransitions> {
                override fun createFromParcel(parcel: Parcel): InvoiceStatusTransitions =
                    InvoiceStatusTransitions(parcel.readSerializable() as Calendar?,
                        parcel.readSerializable() as Calendar?, parcel.readSerializable() as Calendar?,
                        parcel.readSerializable() as Calendar?)

                override fun newArray(size: Int): Array<InvoiceStatusTransitions?> = arrayOfNulls(size)
            }
    }
}
