/*
 * Asks the user to confirm cancelling a deposit and, on confirmation, calls
 * DepositManager.cancelDeposit, dismissing the dialog on success. The confirm button shows
 * progress while the request runs. On failure the progress is hidden, the error is logged and the
 * dialog stays open, so the user can try again or pick the reject button.
 */
package app.dialog

import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers

class CancelDepositDialog : FullscreenDialog() {
    /**
     * Fixed screen name and category for this dialog, replacing the base values.
     */
    override val screenName: String
        get() = "Deposit"

    override val screenCategory: String
        get() = "Cancel"


    override fun onConfigure() {
        // Unlike the other dialogs here, this one runs the base setup before applying its own
        // theme and content.
        super.onConfigure()

        applyTheme(R.color.white, R.color.eggplant_two)

        setIllustration(R.drawable.are_you_sure_icon)
        setTitle(R.string.cancel_deposit_title)
        setBodyText(R.string.cancel_deposit_body)

        val cancelButton = addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.cancel_deposit_confirm_button)
        // The button is passed to the handler so the handler can switch its progress indicator on
        // and off.
        cancelButton.setOnClickListener { onCancelDepositClick(cancelButton) }

        addSecondaryButton(
            R.layout.view_dialog_button_watermelon_outline_on_white,
            R.string.cancel_deposit_reject_button
        )
    }

    private fun onCancelDepositClick(cancelDepositButton: ButtonWithProgressBar) {
        cancelDepositButton.showProgress = true

        DepositManager.cancelDeposit()
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(this::onCancelDepositSuccess, { throwable ->
                    cancelDepositButton.showProgress = false
                    onCancelDepositError(throwable)
                })
    }

    private fun onCancelDepositSuccess() {
        dismiss()
    }

    private fun onCancelDepositError(throwable: Throwable) {
        LogUtil.errorWithThrowable("CancelDepositDialog", "Could not cancel deposit", throwable)
    }

    companion object
}
