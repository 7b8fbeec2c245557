/*
 * Lets the user edit the tenant's email and phone number on a deposit. onViewCreated fills both
 * inputs from getDeposit() and marks initial errors. It then joins the text-change streams of both
 * inputs so the save button is enabled only when the email is valid and the phone is not blank.
 * save reads the inputs and passes a copy of the deposit to updateDeposit. Every subscription is
 * disposed at the view's ON_DESTROY event.
 */
package app.deposit

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.util.isValidEmail
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.rxkotlin.Observables
import kotlinx.android.synthetic.main.dialog_edit_deposit_tenant_details.*

class EditTenantDetailsDialog : BaseEditDepositDialog() {

    override val screenName: String = "Deposit"

    override val screenCategory: String = "Edit - Tenant contact details"

    override fun save() {
        val email = tenant_email_input.text.trim().toString()

        // formatNumberToE164 returns null when the text can't be parsed as a Finnish number; for
        // example, "040 1234567" becomes "+358401234567".
        var phoneNumber = PhoneNumberUtils.formatNumberToE164(
            tenant_phone_number_input.text, "FI"
        )

        // As a fallback, normalizeNumber keeps only the dialable characters, so an unparseable
        // entry is still saved rather than dropped.
        if (phoneNumber == null) {
            phoneNumber = PhoneNumberUtils.normalizeNumber(
                tenant_phone_number_input.text
            )
        }

        updateDeposit(getDeposit().copy(
            tenant_email = email,
            tenant_phone_number = phoneNumber
        ))
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.dialog_edit_deposit_tenant_details,
            container,
            false
        )
    }

    override fun onStart() {
        super.onStart()
        // Keeps the soft keyboard open each time the dialog starts.
        dialog?.window?.setSoftInputMode(
            WindowManager
                .LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Error states show from the start only when either field
        // already has a prefilled value.
        val showError =
            !getDeposit().tenant_email.isBlank()
                    || !getDeposit().tenant_phone_number.isBlank()

        tenantDetailsFormLabel.setText(R.string.deposit_tenant_details_label)

        bindEmail(showError)
        bindPhone(showError)

        // Trims the text before validating, so trailing spaces alone don't disable saving.
        val emailIsValidObservable = tenant_email_input
            .textChanges()
            .map { it.trim().toString() }
            .map(::isValidEmail)
            .distinctUntilChanged()

        val phoneIsValidObservable = tenant_phone_number_input
            .textChanges()
            .map { !it.isBlank() }
            .distinctUntilChanged()

        // The button state is the AND of both flags, and the outer distinctUntilChanged stops
        // repeated writes of the same state.
        val isValid = Observables.combineLatest(
            emailIsValidObservable,
            phoneIsValidObservable
        ) { emailIsValid, phoneIsValid -> emailIsValid && phoneIsValid }
            .distinctUntilChanged()
            .autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)

        isValid.subscribe { save_button.isEnabled = it }

        // The keyboard's Done action saves and closes only under the same condition that enables
        // the save button.
        tenant_phone_number_input.setEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                && save_button.isEnabled
            ) {
                // Commit the deposit
                save()
                // Close the dialog
                dismiss()
                // Mark the event handled
                true
            } else {
                // Leave the event unhandled
                false
            }
        }
    }

    // Only delegates; the Rx subscriptions are released by autoDispose, not here.
    override fun onDestroyView() {
        super.onDestroyView()
    }


    private fun bindEmail(showError: Boolean) {
        tenant_email_input.text = getDeposit().tenant_email
        // With showError set, a prefilled email starts in error only when invalid, until the text
        // stream next emits.
        tenant_email_input.hasError =
            showError && (!getDeposit().tenant_email.isBlank()
                    && !isValidEmail(getDeposit().tenant_email))
        // Each change in validity replaces the initial error flag, so the error state follows the
        // text while typing.
        tenant_email_input
            .textChanges()
            .map(::isValidEmail)
            .distinctUntilChanged()
            .autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
            .subscribe { tenant_email_input.hasError = !it }
    }

    private fun bindPhone(hasError: Boolean) {
        with(tenant_phone_number_input) {
            // Marks the field in error when errors are shown and no phone number is stored; for
            // example, a prefilled email with an empty phone.
            this.hasError = hasError && getDeposit().tenant_phone_number.isBlank()

            // The watcher is attached before the text is set, so the prefilled number also passes
            // through the formatter.
            addTextWatcher("LAND_LORD_PHONE_INPUT", PhoneNumberFormattingTextWatcher("FI"))
            text = getDeposit().tenant_phone_number
        }
    }
}
