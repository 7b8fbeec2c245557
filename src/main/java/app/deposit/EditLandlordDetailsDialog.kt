/*
 * Dialog for editing the landlord's name, email and phone number. onViewCreated prefills the three
 * IggloFancyInput fields from the current deposit and binds each field's error state. It then
 * merges their text changes into one stream that enables save_button only when the name is not
 * blank, the email is valid and the phone is not blank. save trims name and email, converts the
 * phone number to E.164 with Finland as the default region, and publishes a copy of the deposit.
 * Every subscription is tied to the view lifecycle and dropped on ON_DESTROY.
 */
package app.deposit

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.util.isValidEmail
import com.dravafen.igglo.view.IggloFancyInput
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.rxkotlin.Observables

class EditLandlordDetailsDialog : BaseEditDepositDialog() {
    override val screenName = "Deposit"
    override val screenCategory = "Edit - Landlord contact details"

    override fun save() {
        getDeposit().let {
            val landlordName =
                requireView().findViewById<IggloFancyInput>(R.id.landlord_name_input).text.trim()
            val landlordEmail =
                requireView().findViewById<IggloFancyInput>(R.id.landlord_email_input).text.trim()
            // formatNumberToE164 returns null when the text can't be parsed as a number for region
            // FI, and then only the digits are kept, without a country code. A Finnish local
            // number such as 040 1234567 becomes +358401234567.
            val landLordPhone =
                    PhoneNumberUtils.formatNumberToE164(
                        requireView().findViewById<IggloFancyInput>(R.id.landlord_phone_number_input).text,
                        "FI"
                    )
                            ?: PhoneNumberUtils.normalizeNumber(requireView().findViewById<IggloFancyInput>(R.id.landlord_phone_number_input).text)

            updateDeposit(
                it.copy(
                    landlord_name = landlordName,
                    landlord_email = landlordEmail,
                    landlord_phone_number = landLordPhone
                )
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_edit_deposit_landlord_details, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.title).setText(R.string.deposit_landlord_details_label)

        // Show errors only if at least one of the fields already has data
        val hasDataError = !getDeposit().landlord_name.isBlank() ||
                !getDeposit().landlord_email.isBlank() ||
                !getDeposit().landlord_phone_number.isBlank()

        // Each binder combines this flag with its own field's stored value to set the field's
        // initial error state.
        bindNameInput(hasDataError)
        bindEmailInput(hasDataError)
        bindPhoneInput(hasDataError)

        // Each source maps to a Boolean and drops repeats, and combineLatest emits only once all
        // three sources have emitted.
        val submitEnabled = Observables.combineLatest(
            requireView().findViewById<IggloFancyInput>(R.id.landlord_name_input).textChanges().map {
                it.isNotBlank()
            }.distinctUntilChanged(),
            requireView().findViewById<IggloFancyInput>(R.id.landlord_email_input).textChanges().map {
                // The email is trimmed before validation, matching the trim applied in save.
                it.trim().toString()
            }.map {
                isValidEmail(it)
            }.distinctUntilChanged(),
            requireView().findViewById<IggloFancyInput>(R.id.landlord_phone_number_input).textChanges().map {
                it.isNotBlank()
            }.distinctUntilChanged()
        ) { t1, t2, t3 ->
            t1 && t2 && t3
        }.distinctUntilChanged()

        // Each distinct combined result turns save_button on or off.
        submitEnabled.autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY).subscribe {
            requireView().findViewById<Button>(R.id.save_button).isEnabled = it
        }

        // When keyboard's done button is pressed and saving is enabled, trigger save action
        requireView().findViewById<IggloFancyInput>(R.id.landlord_phone_number_input).setEditorActionListener { _, actionId, _ ->
            if (actionId == IME_ACTION_DONE && requireView().findViewById<Button>(R.id.save_button).isEnabled) {
                save()
                dismiss()
                // Returning true consumes the done action, and false leaves it to the default
                // handling.
                true
            } else {
                false
            }
        }
    }

    private fun bindEmailInput(hasDataError: Boolean) {
        requireView().findViewById<IggloFancyInput>(R.id.landlord_email_input).apply {
            text = getDeposit().landlord_email
            // The field starts flagged if any field had data, or if the stored email is non-blank
            // but invalid. Each later distinct validity change replaces that flag.
            hasError = hasDataError ||
                    (!getDeposit().landlord_email.isBlank() && !isValidEmail(getDeposit().landlord_email))

            textChanges().map {
                // The raw, untrimmed text is validated here.
                isValidEmail(it)
            }.distinctUntilChanged().autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY).subscribe {
                hasError = !it
            }
        }
    }

    private fun bindNameInput(hasDataError: Boolean) {
        requireView().findViewById<IggloFancyInput>(R.id.landlord_name_input).apply {
            // The name field starts flagged whenever any field had data, and the focus stream
            // below later recomputes the flag.
            text = getDeposit().landlord_name.trim()
            hasError = hasDataError

            // Flag the name as missing once the field loses focus while blank
            Observables.combineLatest(
                getFocusChanges(),
                textChanges().map {
                    it.isBlank()
                }
            ) { focused, blank ->
                !focused && blank
            }.autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY).subscribe {
                hasError = it
            }
        }
    }

    private fun bindPhoneInput(hasDataError: Boolean) {
        requireView().findViewById<IggloFancyInput>(R.id.landlord_phone_number_input).apply {
            // The phone field is flagged only when another field has data and the stored phone
            // number itself is blank.
            hasError = hasDataError && getDeposit().landlord_phone_number.isBlank()
            // The watcher is attached before the stored number is set, so it applies Finnish
            // formatting from the start.
            addTextWatcher("LAND_LORD_PHONE_INPUT", PhoneNumberFormattingTextWatcher("FI"))
            text = getDeposit().landlord_phone_number
        }
    }
}
