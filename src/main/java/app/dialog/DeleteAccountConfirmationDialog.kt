/*
 * Builds a confirmation dialog for deleting the account and fills it with reasons to hold back,
 * derived live from the user's circles and deposit. onConfigure lays out fixed content, then
 * merges SearchManager.searches and DepositManager.depositStream into DeleteAccountBlockers
 * values. Each new value is passed to showBlockers, which writes the reason text and may remove
 * the delete button. The spinner is swapped for content only once the first combined value
 * arrives.
 */
package app.dialog

import android.text.SpannableString
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.Deposit
import com.dravafen.igglo.model.DepositStatus
import com.dravafen.igglo.model.SearchStatus
import com.dravafen.igglo.model.YesNoUnknown
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.Optional
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import com.uber.autodispose.android.lifecycle.autoDispose
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import io.github.inflationx.calligraphy3.TypefaceUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import java.text.MessageFormat
import app.profile.getThemeColor
import app.extensions.AnalyticsTracker
import app.extensions.getOrNull
import app.extensions.toOptional

/**
 * Dialog for the "DeleteAccount" flow - asks the user for a confirmation before deleting an account.
 */
class DeleteAccountConfirmationDialog : FullscreenDialog() {
    /**
     * Assigned in onConfigure; showBlockers and setReasonText use these fields, so they must not
     * run before it.
     */
    private lateinit var deleteButton: ButtonWithProgressBar
    private lateinit var reasons: TextView

    override fun onConfigure() {
        // reset the dialog
        hideContent()
        // The spinner stays up until the first blockers value reaches the subscriber.
        showSpinner()
        showCloseButton()

        // set content of the dialog
        setIllustration(R.drawable.delete_account_icon)
        setTitle(R.string.delete_account_confirmation_dialog_title)
        setBodyText(R.string.delete_account_confirmation_dialog_text)

        // show reasons why delete account is/should be withheld
        reasons = TextView(context)
        // This call and setVisibleOrInvisible(true) in showBlockers are the only visibility
        // changes to reasons.
        reasons.setGone(true)
        reasons.textAlignment = View.TEXT_ALIGNMENT_CENTER
        reasons.setTextColor(getThemeColor(R.color.eggplant_two))
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // again.
        reasons.setTextSize(TypedValue.COMPLEX_UNIT_PX, reasons.resources.getDimension(R.dimen.text_size_large))
        // Adds 10sp, converted to pixels for this display, between lines and keeps the multiplier
        // at 1.0.
        reasons.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10.0f, reasons.resources.displayMetrics), 1.0f)
        addContentView(reasons)

        // set confirm and cancel buttons
        deleteButton = addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.delete_account_confirmation_dialog_confirm_button)
        addSecondaryButton(R.layout.view_dialog_button_watermelon_outline_on_white, R.string.delete_account_confirmation_dialog_cancel_button)

        // listen for changes of critical variables to check for blockers
        Observables.combineLatest(
            SearchManager.searches
                .map { searches -> searches.filter { it.status == SearchStatus.ACTIVE } }
                .map { searches -> searches.size },
            DepositManager.depositStream.map { if (it.isNotEmpty()) it.toOptional() else Optional.empty() }
        ) { activeCircles: Int, deposit: Optional<Deposit> ->
            DeleteAccountBlockers(activeCircles,
                    deposit.getOrNull()?.status == DepositStatus.PENDING,
                    deposit.getOrNull()?.status == DepositStatus.ACTIVE ||
                            deposit.getOrNull()?.landlord_accepts == YesNoUnknown.YES
            )
        }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
            .subscribe(
                { blockers ->
                    showBlockers(blockers)
                    // combineLatest emits only after both streams have produced a value, and
                    // distinctUntilChanged relies on data class equality to skip repeated
                    // blockers. On an error only a log entry is written, so the spinner stays.
                    hideSpinner()
                    showContent()
                },
                { throwable -> LogUtil.errorWithThrowable("DeleteAccountConfirmationDialog", "Failed to observe delete dialog data:", throwable) }
            )
        // Tracked on every call to onConfigure.
        AnalyticsTracker.track("Delete account dialog shown")
    }

    fun setReasonText(text: CharSequence) {
        // The span runs from 0 to the full length, so the whole reason uses the bold font loaded
        // from assets.
        val font = CalligraphyTypefaceSpan(TypefaceUtils.load(context?.assets, "fonts/Effra-Bold.ttf"))
        val spannableText = SpannableString(text)
        spannableText.setSpan(font, 0, spannableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        reasons.setText(spannableText, TextView.BufferType.SPANNABLE)
    }

    /**
     * If there are no active circles and no deposit blockers, nothing here changes, so the button
     * and reason text keep their current state.
     */
    fun showBlockers(blockers: DeleteAccountBlockers) {
        // Checked first, so a deposit whose landlord_accepts is YES but whose status is PENDING
        // shows only the prevented message. That message leaves out the pending reason.
        if (blockers.depositActive) {
            // cannot delete
            setReasonText(
                    MessageFormat(getString(R.string.delete_account_prevented))
                            .format(arrayOf(getText(R.string.delete_account_prevented_reason_active_deposit))))
            deleteButton.setGone(true)
            reasons.setVisibleOrInvisible(true)
        } else if (blockers.activeCircles > 0 || blockers.depositPending) {
            // just recommended to not delete, add all blocks to a string (first circles reason, then deposit reason)
            val reasonStrings = listOf(
                    if (blockers.activeCircles > 0) MessageFormat(getString(R.string.delete_account_not_recommended_reason_circles)).format(arrayOf(blockers.activeCircles)) else null,
                    if (blockers.depositPending) getString(R.string.delete_account_not_recommended_reason_pending_deposit) else null)
                    .filterNotNull()
            // The list is never empty here, because the branch needs at least one reason. For
            // example, 2 active circles plus a pending deposit give two strings joined by the
            // separator, which fill the single argument of the not-recommended message.
            val reasonString = MessageFormat(getString(R.string.delete_account_not_recommended))
                    .format(arrayOf(
                            // if more than one reason: join them with the separator
                            if (reasonStrings.size > 1) reasonStrings.joinToString(getString(R.string.delete_account_reason_separator)) else reasonStrings[0]
                    ))
            setReasonText(reasonString)
            // Unlike the active-deposit branch, the delete button is not removed here, so deletion
            // is still possible.
            reasons.setVisibleOrInvisible(true)
        }
    }

    companion object {
    }
}
