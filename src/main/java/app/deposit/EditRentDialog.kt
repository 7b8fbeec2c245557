/*
 * Dialog for editing the monthly rent in euros. amount_per_month shows the currency symbol as its
 * unit and is prefilled unless the stored rent is 0. save rounds the entered number to a whole
 * amount and stores it with currency "EUR". The keyboard's done action saves and dismisses
 * directly.
 */
package app.deposit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.widget.TextView
import com.dravafen.igglo.R
import com.dravafen.igglo.view.IggloFancyInput
import java.util.Currency
import kotlin.math.roundToInt

class EditRentDialog : BaseEditDepositDialog() {
    override val screenName = "Deposit"
    override val screenCategory = "Edit - Property rent"

    override fun save() {
        val number = requireView().findViewById<IggloFancyInput>(R.id.amount_per_month).number
        // NaN and infinite values skip the update, because roundToInt throws on NaN. The dialog
        // still closes with the deposit unchanged, while a value of 749.5 is stored as 750.
        if (!number.isInfinite() && !number.isNaN()) {
            updateDeposit(
                getDeposit().copy(
                    property_rent = number.roundToInt(),
                    property_rent_currency = "EUR"
                )
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_deposit_rent, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.title).setText(R.string.deposit_monthly_rent_label)

        val amountPerMonth = requireView().findViewById<IggloFancyInput>(R.id.amount_per_month)

        // The symbol depends on the default locale, so it may appear as € or as EUR.
        val unit = Currency.getInstance("EUR").symbol
        amountPerMonth.unit = unit

        // A rent of 0 counts as unset, so the field stays empty instead of showing 0.
        if (getDeposit().property_rent != 0) {
            requireView().findViewById<IggloFancyInput>(R.id.amount_per_month).number = getDeposit().property_rent.toDouble()
        }

        amountPerMonth.setEditorActionListener { _, actionId, _ ->
            if (actionId == IME_ACTION_DONE) {
                save()
                dismiss()
                true
            } else {
                false
            }
        }
    }
}
