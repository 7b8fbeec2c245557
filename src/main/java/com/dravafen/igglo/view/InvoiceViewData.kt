/*
 * Parcelable pair of an Invoice and a deposit id for passing between Android components. The
 * invoice is written with its own writeToParcel and read back through Invoice.CREATOR, followed by
 * the UUID stored as a serializable.
 */
package com.dravafen.igglo.view

import android.os.Parcel
import android.os.Parcelable
import com.dravafen.igglo.model.Invoice
import java.util.UUID

data class InvoiceViewData(
    val invoice: Invoice,
    val depositId: UUID
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, i: Int) {
        // Read order in createFromParcel must match this write order, invoice first and then the
        // id, or the UUID read would start inside the invoice data.
        invoice.writeToParcel(out, i)
        out.writeSerializable(depositId)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<InvoiceViewData> = InvoiceViewDataCreator()
    }

    private class InvoiceViewDataCreator : Parcelable.Creator<InvoiceViewData> {
        override fun createFromParcel(parcel: Parcel): InvoiceViewData {
            return InvoiceViewData(
                invoice = Invoice.CREATOR.createFromParcel(parcel),
                depositId = parcel.readSerializable() as UUID
            )
        }

        override fun newArray(size: Int): Array<InvoiceViewData?> {
            return arrayOfNulls(size)
        }
    }
}
