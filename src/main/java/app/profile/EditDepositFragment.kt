/*
 * Runs a deposit-editing screen in two stages: first an eligibility check, then an editing form.
 * onStart either redraws an eligibility result already recorded, or shows a checking state and
 * waits for DepositManager.getEligibility. The result leads to an eligible, ineligible or error
 * state. In the eligible state, DepositManager.editSubject is seeded, editedDeposit follows its
 * emissions, and its first value starts the entry listing view. The payment-selection button is
 * enabled only while the edited deposit passes every helper entry's validation and the insurance
 * checkbox is checked.
 */
package app.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import app.deposit2.DepositFormItem
import state.instanceState
import state.nullableInstanceState
import state.restoreInstanceState
import state.saveInstanceState
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.DepositPaymentSelectionActivity
import com.dravafen.igglo.internals.BisnodeError
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.model.EditableDeposit
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.IggloSpinner
import com.dravafen.igglo.view.depositEditView.DepositEntryListingView
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import com.jakewharton.rxbinding3.widget.checkedChanges
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.Singles
import java.util.concurrent.TimeUnit

class EditDepositFragment : BaseListingFragment() {

    override var category = "Edit"

    companion object {
        private const val TAG = "EditDepositFragment"
    }

    /**
     * These three fields use instance-state delegates, and saveInstanceState/restoreInstanceState
     * are called in onSaveInstanceState and onViewStateRestored. A recreated fragment can
     * therefore reuse a recorded eligibility result and the last edited deposit.
     */
    private var editedDeposit: EditableDeposit?
            by nullableInstanceState()
    private var eligibilityResolved: Boolean
            by instanceState(false)
    private var isEligible: Boolean
            by instanceState(false)

    /**
     * Created in onCreate from context!!, so an attached context is required there; its entries
     * supply both the listing rows and the validation functions used by isFormValid.
     */
    private lateinit var helper: DepositFormItem

    override var screenName = "Deposit"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        helper = DepositFormItem(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_edit_deposit, container, false)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Once eligibility is recorded, the check is not repeated on later starts; the matching
        // state is redrawn directly.
        if (eligibilityResolved) {
            applyEligibility(isEligible)
            return
        }
        requireView().findViewById<TextView>(R.id.edit_deposit_textview_title).setText(R.string.deposit_checking_eligibility_title)
        requireView().findViewById<TextView>(R.id.edit_deposit_textview_status).setText(R.string.deposit_checking_eligibility_status)
        requireView().findViewById<IggloSpinner>(R.id.spinner).setVisibleOrInvisible(true)
        // The zip below emits only when both the eligibility result and the five-second timer have
        // finished, so a fast answer still shows the spinner for five seconds. An error goes to
        // showEligibilityError. Disposal at ON_STOP drops a pending check; eligibilityResolved is
        // still false then, so the next onStart starts a new check.
        requireView().findViewById<Group>(R.id.edit_controls).setGone(true)

        // check eligibility, waiting at least five seconds for the result
        Singles.zip(DepositManager.getEligibility(), Single.timer(5, TimeUnit.SECONDS)) { result, _ -> result }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<Boolean>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
            .subscribe(Consumer { result -> applyEligibility(result) },
            Consumer { error -> showEligibilityError(error) })
    }

    override fun onStop() {
        super.onStop()
        // Pairs with subscribeToEdits in showEligibleState, whose editSubject subscriptions are
        // also disposed at ON_STOP.
        requireView().findViewById<DepositEntryListingView>(R.id.edit_deposit_entries).unsubscribeFromEdits()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.edit_deposit_button_close).setOnClickListener { onCloseClicked(it) }
        requireView().findViewById<Button>(R.id.edit_deposit_button_payment_selection).setOnClickListener { onPaymentSelectionClicked(it) }
        // This subscription is bound to the view lifecycle's ON_DESTROY, so it lives across
        // stop/start cycles. checkedChanges emits the current checked state on subscribe, so the
        // button state is computed straight away.
        requireView().findViewById<CheckBox>(R.id.i_have_home_insurance)
            .checkedChanges()
            .`as`(AutoDispose.autoDisposable<Boolean>(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe(Consumer { insured -> onInsuranceChanged(insured) })
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        restoreInstanceState(savedInstanceState)
    }

    /**
     * Null means no deposit has been loaded yet, so the form is invalid. Otherwise every entry
     * must accept the deposit and the box must be checked; one failing entry gives false even when
     * insured.
     */
    private fun isFormValid(editedDeposit: EditableDeposit?): Boolean {
        return when (editedDeposit) {
            null -> false
            else -> helper.entries
                    .all { entry -> entry.validationFunction(editedDeposit)}
                    && requireView().findViewById<CheckBox>(R.id.i_have_home_insurance).isChecked
        }
    }

    /**
     * Recording the result here is what lets onStart skip the check later.
     */
    private fun applyEligibility(isEligible: Boolean) {
        eligibilityResolved = true
        this.isEligible = isEligible
        if (isEligible) showEligibleState() else showIneligibleState()
    }

    /**
     * eligibilityResolved is left false, so the next onStart retries. The edit controls stay
     * hidden from the checking state.
     */
    private fun showEligibilityError(error: Throwable) {
        LogUtil.errorWithThrowable(TAG, "Error getting eligibility", error)
        requireView().findViewById<TextView>(R.id.edit_deposit_textview_title).setText(R.string.deposit_eligibility_error_title)
        requireView().findViewById<TextView>(R.id.edit_deposit_textview_status).setText(when (error) {
            is BisnodeError -> R.string.deposit_eligibility_error_bisnode_body
            else -> R.string.deposit_eligibility_error_general_body
        })
        requireView().findViewById<IggloSpinner>(R.id.spinner).setGone(true)
    }

    private fun onCloseClicked(view: View) {
        activity?.finish()
    }

    private fun onPaymentSelectionClicked(view: View) {
        DepositManager.markInitialized()
        val requestCode = 123
        // Started through the host activity, so the result is delivered to the activity rather
        // than to this fragment.
        activity?.startActivityForResult(Intent(context, DepositPaymentSelectionActivity::class.java), requestCode)
    }

    private fun onInsuranceChanged(insured: Boolean) {
        updateSubmitButton()
    }

    /**
     * Called for each editSubject emission, so the saved state and the validation always use the
     * latest deposit.
     */
    private fun onEditedDepositLoaded(editedDeposit: EditableDeposit) {
        this@EditDepositFragment.editedDeposit = editedDeposit
        updateSubmitButton()
    }

    private fun showEligibleState() {
        requireView().findViewById<TextView>(R.id.edit_deposit_textview_title).setText(R.string.deposit_you_are_eligible)
        requireView().findViewById<TextView>(R.id.edit_deposit_textview_status).setText(R.string.deposit_enter_details)
        requireView().findViewById<IggloSpinner>(R.id.spinner).setGone(true)
        requireView().findViewById<Group>(R.id.edit_controls).setVisibleOrInvisible(true)

        // collect deposit data
        when (editedDeposit) {
            // With no kept deposit, a fresh edit is started. Otherwise the kept deposit is pushed
            // back into editSubject so editing resumes from it.
            null -> DepositManager.startEdit()
            else -> DepositManager.editSubject.onNext(editedDeposit!!)
        }

        DepositManager.editSubject
                .`as`(AutoDispose.autoDisposable<EditableDeposit>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(Consumer { deposit -> onEditedDepositLoaded(deposit) })

        // Only the first emission sets up the listing; later emissions just update editedDeposit
        // through the subscription above.
        DepositManager.editSubject
            .firstElement()
            .`as`(AutoDispose.autoDisposable<EditableDeposit>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
            .subscribe(Consumer { initialValue: EditableDeposit -> updateEntryListing(initialValue) })

        requireView().findViewById<DepositEntryListingView>(R.id.edit_deposit_entries).subscribeToEdits()
    }

    private fun updateEntryListing(initialValue: EditableDeposit) {
        val entryListing = requireView().findViewById<DepositEntryListingView>(R.id.edit_deposit_entries)
        // The trailing callback is an empty lambda, so nothing extra runs through it.
        entryListing.startEditing(initialValue, childFragmentManager, helper.entries, {})
    }

    /**
     * Unlike showEligibleState, the edit controls stay hidden, leaving only the message.
     */
    private fun showIneligibleState() {
        requireView().findViewById<TextView>(R.id.edit_deposit_textview_title).setText(R.string.deposit_you_are_not_eligible)
        requireView().findViewById<TextView>(R.id.edit_deposit_textview_status).setText(R.string.deposit_not_eligible_status)
        requireView().findViewById<IggloSpinner>(R.id.spinner).setGone(true)
    }

    /**
     * Runs on every insurance toggle and every loaded deposit, so the button follows both inputs.
     */
    private fun updateSubmitButton() {
        requireView().findViewById<Button>(R.id.edit_deposit_button_payment_selection).isEnabled = isFormValid(editedDeposit)
    }

}
