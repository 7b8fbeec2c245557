/*
 * Shows a fullscreen dialog in which the user accepts or declines one recommendation. The
 * recommendation's id, name, relationship label and text go into the fragment arguments through
 * withRecommendation before the dialog is shown. When the base dialog calls onConfigure, the
 * repository is enabled, the details view is inserted into the content layout, and the two buttons
 * are created. A click marks its own button busy and disables the other, then submitStatus sends
 * the status and, on the main thread, either dismisses or shows an error and re-enables both
 * buttons. Dismissal disables the repository again, pairing with the enable in onConfigure.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.extensions.RecommendationRepository
import app.extensions.relationLabel
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Recommendation
import com.dravafen.igglo.model.RecommendationStatus
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.setGone
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.MessageFormat

/**
 * Dialog which prompts the user to review a recommendation and to decide whether to accept or decline it.
 */
class ConfirmRecommendationDialog : FullscreenDialog() {
    /**
     * Tag used only by the error log in showError.
     */
    private val logTag = "ConfirmRecDlg"
    /**
     * Both buttons are assigned in onConfigure, so accept, decline and resetButtons must not run
     * before it or they throw UninitializedPropertyAccessException.
     */
    private lateinit var acceptButton: ButtonWithProgressBar
    private lateinit var declineButton: ButtonWithProgressBar

    /** shows a generic error message */
    private fun showError(t: Throwable) {
        LogUtil.errorWithThrowable(logTag, "showError", t)
        // Buttons are reset before the alert appears, so after dismissing it the user can pick
        // again.
        resetButtons()
        AlertDialog.Builder(context)
            .setTitle(R.string.generic_error_title)
            .setMessage(R.string.ask_for_recommendation_update_failed)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .show()
    }

    /** sends the user's decision on the recommendation and closes the dialog once it is stored */
    private fun submitStatus(status: RecommendationStatus) {
        // Without an id in the arguments nothing is sent; the buttons are simply reset and the
        // dialog stays open.
        recommendationId?.also {
            // The result is observed on the main thread because both outcomes touch views, and it
            // is disposed at the view's ON_DESTROY so neither callback runs against a destroyed
            // view.
            RecommendationRepository.updateStatus(it, status)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(
                    AutoDispose.autoDisposable<Any>(
                        AndroidLifecycleScopeProvider.from(
                            this@ConfirmRecommendationDialog.viewLifecycleOwner,
                            Lifecycle.Event.ON_DESTROY
                        )
                    )
                )
                .subscribe(this::closeDialog, this::showError)
        } ?: resetButtons()
    }

    /** closes this dialog */
    private fun closeDialog() {
        dismiss()
    }

    /**
     * The accept button shows progress and decline is disabled, so a second, conflicting decision
     * cannot start while this one is pending.
     */
    private fun accept() {
        acceptButton.showProgress = true
        declineButton.isEnabled = false
        submitStatus(RecommendationStatus.ACCEPTED)
    }

    /** populates this dialog with the details of the recommendation for which the user should decide */
    private fun populateDetails() {
        // inflate a layout for the recommendation details
        val inflater = activity?.layoutInflater ?: return
        // The content layout is passed only to resolve layout params; attachToRoot is false
        // because the view is added later with explicit params and position.
        val detailsView = inflater.inflate(R.layout.view_recommendation_details, view?.findViewById<LinearLayout>(R.id.fullscreen_dialog_content_layout), false)

        // name
        detailsView.findViewById<TextView>(R.id.recommendation_details_label1).text = getString(R.string.confirm_recommendation_dialog_name_label).toLowerCase()
        // Shows null (empty text) when the key is missing from the arguments.
        detailsView.findViewById<TextView>(R.id.recommendation_details_value1).text = arguments?.getString(RECOMMENDATION_NAME)
        // relationship
        detailsView.findViewById<TextView>(R.id.recommendation_details_label2).text = getString(R.string.confirm_recommendation_dialog_relationship_label).toLowerCase()
        detailsView.findViewById<TextView>(R.id.recommendation_details_value2).text = arguments?.getString(RECOMMENDATION_RELATIONSHIP)
        // recommendation text
        val recommendationText = MessageFormat(getString(R.string.profile_view_recommendations_quote))

        detailsView.findViewById<TextView>(R.id.recommendation_details_label3).text = getString(R.string.confirm_recommendation_dialog_recommendation_label).toLowerCase()
        // The recommendation text fills argument 0 of the quote pattern; a missing text becomes an
        // empty string rather than null.
        detailsView.findViewById<TextView>(R.id.recommendation_details_value3).text = recommendationText.format(arrayOf(arguments?.getString(RECOMMENDATION_TEXT) ?: ""))

        // obtain spacing parameters
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.fullscreen_dialog_horizontal_margin)
        val marginBottom = resources.getDimensionPixelSize(R.dimen.fullscreen_dialog_button_spacing)
        val contentViewId = R.id.fullscreen_dialog_content_layout
        val contentView = requireView().findViewById<LinearLayout>(contentViewId)
        // Inserting at childCount - 1 places the details before the current last child: with 4
        // children the index is 3, so the former last child stays last. With no children the index
        // is -1, which addView treats as append.
        val index = contentView.childCount - 1
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, marginBottom)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        contentView.addView(detailsView, index, layoutParams)
    }

    /**
     * Mirror of accept: the decline button shows progress and accept is disabled while the status
     * is sent.
     */
    private fun decline() {
        acceptButton.isEnabled = false
        declineButton.showProgress = true
        submitStatus(RecommendationStatus.DECLINED)
    }

    /**
     * Read from the arguments on every access; it is null until withRecommendation has stored an
     * id.
     */
    private val recommendationId: String?
        get() = arguments?.getString(RECOMMENDATION_ID)

    /** resets all buttons */
    private fun resetButtons() {
        // Clears both the disabled state and the progress state, undoing whichever of accept or
        // decline ran.
        acceptButton.run {
            isEnabled = true
            showProgress = false
        }
        declineButton.run {
            isEnabled = true
            showProgress = false
        }
    }

    private fun onAcceptClicked(view: View) {
        accept()
    }

    private fun onDeclineClicked(view: View) {
        decline()
    }

    override fun onConfigure() {
        // Enabled for the dialog's lifetime; onDismiss turns it off again.
        RecommendationRepository.setEnabled(true)

        setTitle(R.string.confirm_recommendation_dialog_title)
        // The details are added before the buttons are created.
        populateDetails()
        // hide the body text
        requireView().findViewById<TextView>(R.id.fullscreen_dialog_body).setGone(true)
        // The buttons are stored in fields because accept, decline and resetButtons change their
        // state later.
        acceptButton = addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.confirm_recommendation_dialog_accept_button).apply {
            setOnClickListener(this@ConfirmRecommendationDialog::onAcceptClicked)
        }
        declineButton = addSecondaryButton(R.layout.view_dialog_button_watermelon_outline_on_white, R.string.confirm_recommendation_dialog_decline_button).apply {
            setOnClickListener(this@ConfirmRecommendationDialog::onDeclineClicked)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        RecommendationRepository.setEnabled(false)
    }

    /**
     * Replaces any existing arguments and returns the same instance for chaining. It must be
     * called before the dialog is shown, since onConfigure and submitStatus read only these
     * values.
     */
    fun withRecommendation(context: Context, recommendation: Recommendation): ConfirmRecommendationDialog {
        arguments = Bundle().apply {
            putString(RECOMMENDATION_ID, recommendation.recommendation_id)
            putString(RECOMMENDATION_NAME, recommendation.name)
            putString(RECOMMENDATION_RELATIONSHIP, recommendation.relationLabel(context))
            putString(RECOMMENDATION_TEXT, recommendation.why)
        }
        return this
    }

    /**
     * Keys shared by withRecommendation, which writes them, and the readers in populateDetails and
     * recommendationId.
     */
    companion object {
        /** bundle keys for the recommendation the user can decide on */
        private const val RECOMMENDATION_ID = "com.dravafen.igglo.dialog.RECOMMENDATION_ID"
        private const val RECOMMENDATION_NAME = "com.dravafen.igglo.dialog.RECOMMENDATION_NAME"
        private const val RECOMMENDATION_RELATIONSHIP = "com.dravafen.igglo.dialog.RECOMMENDATION_RELATIONSHIP"
        private const val RECOMMENDATION_TEXT = "com.dravafen.igglo.dialog.RECOMMENDATION_TEXT"
    }
}
