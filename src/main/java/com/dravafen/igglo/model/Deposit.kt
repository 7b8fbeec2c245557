/*
 * Holds one deposit record as an immutable value that Moshi can serialise, with a default for
 * every field so that a no-argument instance serves as the shared EMPTY sentinel. The emptiness
 * checks compare against that sentinel using data-class equality. toEditableDeposit copies the
 * tenant contact, landlord, property, lease, level and billing fields into an EditableDeposit.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.UUID

@JsonClass(generateAdapter = true)
data class Deposit(
    val deposit_id: UUID = UUID(0, 0),
    val contract_id: String = "",
    val created: Calendar = GregorianCalendar.getInstance(),
    val status: DepositStatus = DepositStatus.PENDING,
    val cancellation_status: DepositCancellationStatus = DepositCancellationStatus.NOT_CANCELLED,
    val canceled: Calendar? = null,
    val tenant_name: String = "",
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
    val lease_start_time: Calendar = GregorianCalendar.getInstance(),
    val billing_interval: DepositBillingInterval = DepositBillingInterval.MONTHLY,
    val level: DepositLevel = DepositLevel.TWO_MONTHS,
    val setup_fee: Double = 0.0,
    val recurring_fee: Double = 0.0,
    val currency: String = "EUR",
    val landlord_accepts: YesNoUnknown = YesNoUnknown.UNKNOWN,
    val landlord_answered: Calendar? = null,
    val setup_fee_to_be_paid: Calendar = GregorianCalendar.getInstance(),
    val setup_fee_paid: Calendar? = null,
    val invoices: List<Invoice> = emptyList(),
    val discount: Discount? = null
) {
    /**
     * True only when every field equals EMPTY's, including the Calendar defaults that were
     * captured when EMPTY was built.
     */
    fun isEmpty() = this == EMPTY
    fun isNotEmpty() = this != EMPTY

    companion object {
        /**
         * JvmStatic exposes EMPTY to Java callers as a static getter, and the instance is created
         * only once, when the companion is initialised.
         */
        @JvmStatic
        val EMPTY = Deposit()
    }

    /**
     * Arguments are passed by position, so their order must match EditableDeposit's constructor;
     * tenant_name, status, fees, invoices and discount are not carried over.
     */
    fun toEditableDeposit(): EditableDeposit {
        return EditableDeposit(
            tenant_email,
            tenant_phone_number,
            landlord_id,
            landlord_name,
            landlord_email,
            landlord_phone_number,
            property_id,
            property_address,
            property_rent,
            property_rent_currency,
            lease_start_time,
            level,
            billing_interval
        )
    }
}
