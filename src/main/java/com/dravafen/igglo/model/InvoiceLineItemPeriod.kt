/*
 * Holds a line item's start and end as Calendar values. It passes between Android components as a
 * Parcel, writing both dates as Serializable and reading them back through CREATOR in the same
 * order.
 */
package com.dravafen.igglo.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.GregorianCalendar

@JsonClass(generateAdapter = true)
data class InvoiceLineItemPeriod(
        val end: Calendar = GregorianCalendar.getInstance(),
        val start: Calendar = GregorianCalendar.getInstance()) : Parcelable {

    /**
     * End is written before start, and createFromParcel must read them in this order or the two
     * dates swap.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(end)
        dest.writeSerializable(start)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InvoiceLineItemPeriod> =
            object : Parcelable.Creator<InvoiceLineItemPeriod> {
                override fun createFromParcel(parcel: Parcel): InvoiceLineItemPeriod =
                    InvoiceLineItemPeriod(parcel.readSerializable() as Calendar,
                        parcel.readSerializable() as Calendar)

                override fun newArray(size: Int): Array<InvoiceLineItemPeriod?> = arrayOfNulls(size)
            }
    }
}
