/*
 * Shows a full-screen prompt asking the user to accept updated terms of service, with an optional
 * marketing consent box, and saves both choices to the current profile. onConfigure builds the
 * views and wires RxBinding streams so that only the terms box decides whether the accept button
 * is enabled. A click copies the profile with both box states and saves it only when something
 * differs. A successful save dismisses the dialog, while a failure restores the button, logs and
 * shows a network error dialog; every Rx subscription ends at the view's ON_DESTROY.
 */
package app.dialog

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.text.method.LinkMovementMethod
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.applyTint
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import app.extensions.ProfileManager
import app.extensions.fromHtml
import app.extensions.showNetworkErrorDialog
import com.jakewharton.rxbinding3.widget.checkedChanges
import io.github.inflationx.calligraphy3.CalligraphyUtils
import io.github.inflationx.calligraphy3.TypefaceUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.MessageFormat

class AcceptTosDialog : FullscreenDialog() {

    private val logTag = "AcceptTosDlg"

    /**
     * Assigned only in onConfigure, which is also where every handler that reads them is attached.
     */
    private lateinit var termsCheckBox: CheckBox
    private lateinit var marketingCheckBox: CheckBox
    private lateinit var acceptButton: ButtonWithProgressBar

    override fun onConfigure() {
        // Without an attached context nothing is built and the lateinit fields stay unset.
        val context = context ?: return

        setLoading(false)

        setTitle(getString(R.string.confirm_updated_terms_of_service_title))
        setBodyText(getString(R.string.confirm_updated_terms_of_service_body))

        val contentView = LinearLayout(context)
        contentView.orientation = LinearLayout.VERTICAL

        val boldTypeface =
                TypefaceUtils.load(context.assets, "fonts/Effra-Bold.ttf")

        termsCheckBox = CheckBox(context)
        CalligraphyUtils.applyFontToTextView(termsCheckBox, boldTypeface)
        contentView.addView(termsCheckBox)

        val termsFormat =
                MessageFormat(getString(R.string.profile_accept_terms_text_format))
        val termsLink = getString(R.string.terms_of_service_url)
        val termsLinkText = getString(R.string.profile_accept_terms_text_link_text)
        val termsHtmlLink = "<a href='$termsLink'>$termsLinkText</a>"
        val formattedTermsText = termsFormat.format(arrayOf(termsHtmlLink))
        val termsText = fromHtml(formattedTermsText)
        termsCheckBox.text = termsText

        // Without LinkMovementMethod the anchor would render, but taps on it would not follow the
        // link.
        termsCheckBox.movementMethod = LinkMovementMethod.getInstance()

        marketingCheckBox = CheckBox(context)
        contentView.addView(marketingCheckBox)
        marketingCheckBox.text = getString(R.string.profile_accept_marketing)
        CalligraphyUtils.applyFontToTextView(marketingCheckBox, boldTypeface)

        addContentView(contentView)

        acceptButton = addPrimaryButton(
                R.layout.view_dialog_button_solid_watermelon_on_white,
                R.string.confirm_updated_terms_of_service_accept_button)
        acceptButton.setOnClickListener(this::onAcceptButtonClick)

        // Checked-state changes of the check boxes, disposed with the view lifecycle
        termsCheckBox.checkedChanges()
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(this::onTermsCheckChanged, this::onTermsCheckError)

        // Marketing consent only retints its own box and never affects whether the accept button
        // is enabled.
        marketingCheckBox.checkedChanges()
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(this::onMarketingCheckChanged, this::onMarketingCheckError)
    }

    /**
     * checkedChanges emits the box's current state as soon as it is subscribed and then on each
     * toggle, so an unchecked box at start disables the accept button right away.
     */
    private fun onTermsCheckChanged(checked: Boolean) {
        termsCheckBox.applyTint()
        acceptButton.isEnabled = checked
    }

    private fun onTermsCheckError(throwable: Throwable) {
        LogUtil.errorWithThrowable(logTag, "checkedChanges onError", throwable)
    }

    private fun onMarketingCheckChanged(checked: Boolean) {
        marketingCheckBox.applyTint()
    }

    private fun onMarketingCheckError(throwable: Throwable) {
        LogUtil.errorWithThrowable(logTag, "checkedChanges onError", throwable)
    }

    private fun onAcceptButtonClick(view: View) {
        // Progress stays visible until the save finishes; on the no-change path the dialog is
        // dismissed while it is still shown.
        acceptButton.showProgress = true

        // Both consent fields take the boxes' current states, and the rest of the profile is
        // copied unchanged.
        val updatedProfile = ProfileManager.currentProfile.copy(
                terms_accepted = termsCheckBox.isChecked,
                accept_marketing = marketingCheckBox.isChecked)

        // Saving only when there is a real difference avoids a network call: for example, if terms
        // were already accepted and marketing is unchanged, the dialog is simply dismissed.
        if (updatedProfile.hasChangedFrom(ProfileManager.currentProfile)) {
            // Results are moved to the main thread because the callbacks touch views and dismiss
            // the dialog.
            ProfileManager.saveProfileDiff(updatedProfile)
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(this::onProfileSaved, this::onProfileSaveError)
        } else {
            dismiss()
        }
    }

    private fun onProfileSaved(profile: Profile) {
        dismiss()
    }

    private fun onProfileSaveError(throwable: Throwable) {
        // Re-enables the button and hides its progress so the user can retry.
        resetAcceptButton()
        LogUtil.errorWithThrowable(logTag, "Accept TOS error", throwable)
        // Skipped when the fragment no longer has a context.
        context?.let { showNetworkErrorDialog(it) }
    }

    private fun resetAcceptButton() {
        acceptButton.isEnabled = true
        acceptButton.showProgress = false
    }
}
