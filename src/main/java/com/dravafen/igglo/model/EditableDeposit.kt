/*
 * Holds the editable fields of a deposit form and carries them between Android components as a
 * Parcelable, while the JsonClass annotation lets Moshi's generated adapter read and write the
 * same fields as JSON. writeToParcel and the creator's createFromParcel are a matched pair: the
 * creator reads values back in exactly the order they were written, so a field added, removed or
 * moved must change in both places.
 */
package com.dravafen.igglo.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.UUID

/**
 * Every parameter has a default, so a caller can start from an empty form and fill fields in later
 * with copy.
 */
@JsonClass(generateAdapter = true)
data class EditableDeposit(
    val tenant_email: String = "",
    val tenant_phone_number: String = "",
    val landlord_id: UUID? = null,
    val landlord_name: String = "",
    val landlord_email: String = "",
    val landlord_phone_number: String = "",
    val property_id: UUID? = null,
    val property_address: String = "",
    val property_rent: Int = 0,
    val property_rent_currency: String = "",
    val lease_start_time: Calendar? = null,
    val level: DepositLevel = DepositLevel.TWO_MONTHS,
    val billing_interval: DepositBillingInterval = DepositBillingInterval.MONTHLY,
    ):Parcelable {

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeString(tenant_email)
            writeString(tenant_phone_number)
            // UUID and Calendar go through Java serialization, which can also write a null value;
            // the reading side casts these values back to nullable types.
            writeSerializable(landlord_id)
            writeString(landlord_name)
            writeString(landlord_email)
            writeString(landlord_phone_number)
            writeSerializable(property_id)
            writeString(property_address)
            writeInt(property_rent)
            writeString(property_rent_currency)
            writeSerializable(lease_start_time)
            // Enums travel by constant name, so renaming a constant makes valueOf throw for a
            // parcel written under the old name.
            writeString(level.name)
            writeString(billing_interval.name)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EditableDeposit> = ParcelCreator()

        private class ParcelCreator : Parcelable.Creator<EditableDeposit> {
            override fun newArray(size: Int): Array<EditableDeposit?> {
                return arrayOfNulls(size)
            }

            // A null where a string is expected throws NullPointerException, and an unknown enum
            // name makes valueOf throw IllegalArgumentException.
            override fun createFromParcel(parcel: Parcel): EditableDeposit =EditableDeposit(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as UUID?,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as UUID?,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readSerializable() as Calendar?,
                DepositLevel.valueOf(parcel.readString()!!),
                DepositBillingInterval.valueOf(parcel.readString()!!),)
        }
    }
}
