/*
 * Dialog for editing the deposit's property address as free text. onViewCreated fills
 * address_input from the current deposit, and save publishes a copy of the deposit with the
 * input's text as property_address. The keyboard is requested visible each time the dialog starts.
 */
package app.deposit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.widget.EditText
import android.widget.TextView
import com.dravafen.igglo.R

class EditDepositAddressDialog : BaseEditDepositDialog() {
    override val screenName = "Deposit"
    override val screenCategory = "Edit - Property address"

    override fun save() {
        // The text is stored untrimmed, so an empty input saves an empty address and surrounding
        // spaces are kept.
        updateDeposit(
            getDeposit().copy(
                property_address = requireView().findViewById<EditText>(R.id.address_input).text.toString()
            )
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_deposit_address, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.title).setText(R.string.deposit_property_address_label)
        requireView().findViewById<EditText>(R.id.address_input).setText(getDeposit().property_address)
    }
}
