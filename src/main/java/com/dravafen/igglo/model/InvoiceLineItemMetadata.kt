/*
 * Holds the optional type string of a line item's metadata. Parcelling writes that one nullable
 * string, and the creator reads it back.
 */
package com.dravafen.igglo.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InvoiceLineItemMetadata (
    val type: String? = null,
) : Parcelable {
    private class InvoiceLineItemMetadataCreator : Parcelable.Creator<InvoiceLineItemMetadata> {
        override fun createFromParcel(parcel: Parcel): InvoiceLineItemMetadata {
            return InvoiceLineItemMetadata(
                parcel.readString()
            )
        }

        /**
         * Returns an array of the requested size, with every slot null.
         */
        override fun newArray(size: Int): Array<InvoiceLineItemMetadata?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeString accepts null and readString returns it, so a missing type round-trips as
        // null. This single string must remain the only value written, because InvoiceLineItem
        // reads the fields that follow metadata from the same parcel.
        out.writeString(type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InvoiceLineItemMetadata> = InvoiceLineItemMetadataCreator()
    }
}
