/*
 * Builds the five-entry deposit form. Each entry ties a DepositSection to a label and hint string,
 * a completeness check on the EditableDeposit, a summary-text builder and a factory for its edit
 * dialog. The list is set once in init. The date and currency formatters are shared fields that
 * the summary lambdas change (time zone, currency) just before each format call.
 */
package app.deposit2

import android.content.Context
import android.telephony.PhoneNumberUtils
import app.deposit.EditDepositAddressDialog
import app.deposit.EditLandlordDetailsDialog
import app.deposit.EditLeaseStartDateDialog
import app.deposit.EditRentDialog
import app.deposit.EditTenantDetailsDialog
import app.extensions.isAfterByFields
import app.extensions.isCurrencyCode
import app.extensions.trimWhitespace
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.DepositManager.DepositSection
import com.dravafen.igglo.model.EditableDeposit
import com.dravafen.igglo.util.isValidEmail
import com.dravafen.igglo.view.editableItem.Entry
import com.dravafen.igglo.view.editableItem.EntryHolder
import java.text.DateFormat
import java.text.MessageFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Currency
import java.util.GregorianCalendar

class DepositFormItem(private val context: Context) : EntryHolder<EditableDeposit, DepositSection>() {

    companion object RentValidator {
        /**
         * Serves as both the rent entry's completeness check and the guard before
         * Currency.getInstance, so a rent of 0 or less, or a code that fails isCurrencyCode,
         * yields an empty summary instead of reaching that call.
         */
        private fun rentIsValid(deposit: EditableDeposit): Boolean {
            return deposit.property_rent > 0 && isCurrencyCode(
                deposit.property_rent_currency
            )
        }
    }

    private var dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
    /**
     * With zero fraction digits the amount is rounded to a whole unit, so a rent of 1200.75 is
     * shown as 1201 with the locale's currency symbol.
     */
    private var currencyFormat: NumberFormat =
        NumberFormat.getCurrencyInstance().apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 0
        }
    /**
     * The tenant pattern receives the email as argument 0 and the phone number, formatted for
     * "FI", as argument 1. The landlord pattern receives the name, email and phone as arguments 0,
     * 1 and 2.
     */
    private val tenantFormat = MessageFormat(context.getString(R.string.deposit_tenant_details_format))
    private val landlordFormat = MessageFormat(context.getString(R.string.deposit_landlord_details_format))

    init {
        // Entries are listed in the order tenant, landlord, address, rent, lease start date.
        entries = listOf(
            Entry(
                DepositSection.TENANT_DETAILS,
                R.string.deposit_tenant_details_label, R.string.deposit_tenant_details_hint,
                { editableDeposit -> !editableDeposit.tenant_phone_number.isBlank() && PhoneNumberUtils.isGlobalPhoneNumber(editableDeposit.tenant_phone_number) && isValidEmail(editableDeposit.tenant_email) },
                { editableDeposit -> tenantFormat.format(arrayOf(editableDeposit.tenant_email, PhoneNumberUtils.formatNumber(editableDeposit.tenant_phone_number, "FI"))) },
                { EditTenantDetailsDialog() }
            ),
            Entry(
                DepositSection.LANDLORD_DETAILS,
                R.string.deposit_landlord_details_label, R.string.deposit_landlord_details_hint,
                { !it.landlord_name.isBlank() && PhoneNumberUtils.isGlobalPhoneNumber(it.landlord_phone_number) && isValidEmail(it.landlord_email) },
                { landlordFormat.format(arrayOf(it.landlord_name, it.landlord_email, PhoneNumberUtils.formatNumber(it.landlord_phone_number, "FI"))) },
                { EditLandlordDetailsDialog() })
            ,
            Entry(
                DepositSection.PROPERTY_ADDRESS,
                R.string.deposit_property_address_label,
                R.string.deposit_property_address_hint, { it.property_address.trimWhitespace().isNotEmpty() }, { it.property_address },
                { EditDepositAddressDialog() })
            ,
            Entry(
                DepositSection.PROPERTY_RENT,
                R.string.deposit_monthly_rent_label,
                R.string.deposit_monthly_rent_hint,
                { rentIsValid(it) }, { deposit -> if (rentIsValid(deposit)) run {
                    (currencyFormat.apply {
                        // The shared formatter keeps whichever currency was set last, so it must
                        // be set here on every call, before format.
                        currency = Currency.getInstance(deposit.property_rent_currency)
                    }).format(deposit.property_rent)
                } else "" },
                { EditRentDialog() }
            ),
            Entry(
                DepositSection.LEASE_START_DATE,
                R.string.deposit_lease_start_date_label,
                R.string.deposit_lease_start_date_hint,
                {
                    // Compares the start time with a calendar moved back seven days from now,
                    // passing Calendar.DATE to isAfterByFields. If today is the 10th, the
                    // reference day is the 3rd. A null start time makes the check false.
                    it.lease_start_time?.isAfterByFields(GregorianCalendar.getInstance().apply {
                        add(
                            Calendar.DATE,
                            -7
                        )
                    }, Calendar.DATE) ?: false
                },
                { deposit -> if (deposit.lease_start_time != null) dateFormat.apply { timeZone = deposit.lease_start_time!!.timeZone }.format(deposit.lease_start_time!!.time) else "" },
                { EditLeaseStartDateDialog() }
            ))
    }
}
