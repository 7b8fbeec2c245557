// Stand-in for Stripe's PaymentMethod, its Card and CardBrand (stripe-android), which can't be had
// here.
package com.stripe.android.model

import android.os.Parcel
import android.os.Parcelable

/** A saved way to pay, e.g. a card; travels in parcels by its fields. */
data class PaymentMethod(
    val id: String?,
    val type: Type?,
    val card: Card? = null
) : Parcelable {

    /**
     * Only cards exist here; stripe-android's Type has many other kinds.
     */
    enum class Type(val code: String) { Card("card") }

    data class Card(
        val brand: CardBrand,
        val last4: String?,
        val expiryMonth: Int?,
        val expiryYear: Int?
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(type?.name)
        out.writeInt(if (card != null) 1 else 0)
        card?.let {
            out.writeString(it.brand.name)
            out.writeString(it.last4)
            out.writeValue(it.expiryMonth)
            out.writeValue(it.expiryYear)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaymentMethod> = object : Parcelable.Creator<PaymentMethod> {
            override fun createFromParcel(parcel: Parcel): PaymentMethod {
                val id = parcel.readString()
                val type = parcel.readString()?.let { Type.valueOf(it) }
                val card = if (parcel.readInt() == 1) Card(
                    CardBrand.valueOf(parcel.readString()!!),
                    parcel.readString(),
                    parcel.readValue(Int::class.java.classLoader) as Int?,
                    parcel.readValue(Int::class.java.classLoader) as Int?
                ) else null
                return PaymentMethod(id, type, card)
            }

            override fun newArray(size: Int): Array<PaymentMethod?> = arrayOfNulls(size)
        }
    }
}

/** Card networks, with the name shown to the user and an icon. */
enum class CardBrand(val displayName: String) {
    AmericanExpress("American Express"),
    Discover("Discover"),
    JCB("JCB"),
    DinersClub("Diners Club"),
    Visa("Visa"),
    MasterCard("Mastercard"),
    UnionPay("UnionPay"),
    Unknown("Unknown");

    /**
     * Each brand gives the same platform lock icon, unlike stripe-android, whose brands each carry
     * their own icon.
     */
    val icon: Int get() = android.R.drawable.ic_secure
}
