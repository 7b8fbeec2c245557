/*
 * Holds a deposit's one-off setup fee, its recurring fees per billing interval and level, and a
 * currency, with defaults for all three, and compares by value over those fields. It can pass
 * through an Android Parcel: writeToParcel flattens the nested fee map into counts, names and
 * doubles, and CREATOR reads that same sequence back in the same order to rebuild the object.
 * DepositPriceJsonAdapter reads and writes the same three fields as JSON.
 */
package com.dravafen.igglo.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DepositPrice(
        val setup_fee: Double = 60.0,
        val recurring_fees: Map<DepositBillingInterval, Map<DepositLevel, Double>> = mapOf(
                DepositBillingInterval.MONTHLY to mapOf(
                        DepositLevel.ONE_MONTH to 1.99,
                        DepositLevel.TWO_MONTHS to 2.99,
                        DepositLevel.THREE_MONTHS to 3.99
                ),
                DepositBillingInterval.YEARLY to mapOf(
                        DepositLevel.ONE_MONTH to 19.90,
                        DepositLevel.TWO_MONTHS to 29.90,
                        DepositLevel.THREE_MONTHS to 39.90
                )
        ),
        val currency: String = "EUR"
) : Parcelable {
    /**
     * Two prices are equal when setup fee, the whole nested fee map and currency all match; map
     * equality does not depend on entry order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DepositPrice) return false

        if (setup_fee != other.setup_fee) return false
        if (recurring_fees != other.recurring_fees) return false
        if (currency != other.currency) return false

        return true
    }

    /**
     * Folds in the same three fields that equals compares, so equal prices get equal hashes.
     */
    override fun hashCode(): Int {
        var result = setup_fee.hashCode()
        result = 31 * result + recurring_fees.hashCode()
        result = 31 * result + currency.hashCode()
        return result
    }

    override fun toString(): String {
        return "DepositPrice(setup_fee=$setup_fee, recurring_fees=$recurring_fees, currency=$currency)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * For the default value the sequence is 60.0, 2, then for each interval its name and entry
     * count followed by level names and fees, e.g. MONTHLY, 3, ONE_MONTH, 1.99, TWO_MONTHS, 2.99,
     * THREE_MONTHS, 3.99, then YEARLY likewise, and finally EUR; createFromParcel must read
     * exactly this order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeDouble(setup_fee)
            writeInt(recurring_fees.size)
            recurring_fees.forEach {
                writeString(it.key.name)
                writeInt(it.value.size)
                it.value.forEach { level ->
                    writeString(level.key.name)
                    writeDouble(level.value)
                }
            }
            writeString(currency)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DepositPrice> = ParcelCreator()

        private class ParcelCreator : Parcelable.Creator<DepositPrice> {
            override fun createFromParcel(parcel: Parcel): DepositPrice {
                return parcel.run {
                    val setupFee = readDouble()
                    val size = readInt()
                    // LinkedHashMap keeps entries in the order they were written, and is sized
                    // from the count read just before.
                    val recurringFees = LinkedHashMap<DepositBillingInterval, Map<DepositLevel, Double>>(size)
                    for (i in 0 until size) {
                        // Keys are rebuilt from the names writeToParcel wrote; a name with no
                        // matching constant makes valueOf throw, and a null string fails at the
                        // !!.
                        val key = DepositBillingInterval.valueOf(readString()!!)
                        val internalSize = readInt()
                        val internalMap = LinkedHashMap<DepositLevel, Double>(internalSize)
                        for (j in 0 until internalSize) {
                            val internalKey = DepositLevel.valueOf(readString()!!)
                            val internalValue = readDouble()
                            internalMap[internalKey] = internalValue
                        }
                        recurringFees[key] = internalMap
                    }
                    val currency = readString()
                    DepositPrice(
                            setup_fee = setupFee,
                            recurring_fees = recurringFees,
                            currency = currency!!
                    )
                }
            }

            override fun newArray(size: Int): Array<DepositPrice?> {
                return arrayOfNulls(size)
            }
        }
    }
}
