/*
 * A Parcelable pair of a deposit UUID and an invoice id, so both can travel through a Bundle.
 * writeToParcel writes the fields in a fixed order, and CREATOR must read them back in that same
 * order. Changing one without the other corrupts the values read back.
 */
package app.profile.edit

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class InvoiceRequiresActionPopupDialogPayload(
    val depositId: UUID,
    val invoiceId: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InvoiceRequiresActionPopupDialogPayload> {
            override fun createFromParcel(src: Parcel): InvoiceRequiresActionPopupDialogPayload {
                // The UUID is written as a Serializable, so it is read back the same way and cast.
                val depositId = src.readSerializable() as UUID
                // A null string read from the parcel throws here instead of producing a payload.
                val invoiceId = src.readString()!!

                return InvoiceRequiresActionPopupDialogPayload(
                    depositId = depositId,
                    invoiceId = invoiceId
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<InvoiceRequiresActionPopupDialogPayload>(size)
        }
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(depositId)
        dest.writeString(invoiceId)
    }
}
