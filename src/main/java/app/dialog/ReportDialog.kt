/*
 * Lets the user write a report about a user profile, a message thread or a property, identified by
 * a type and a uuid set through withTarget. onConfigure builds a title, body text chosen by type,
 * a text field and report/cancel buttons, and keeps the report button enabled only while the text
 * is not blank. Pressing report hides the form behind a spinner and submits a ReportRequest
 * through RestClient. The form is restored once the stream ends. On success the dialog logs,
 * tracks an event and dismisses; on failure it only logs.
 */
package app.dialog

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import app.extensions.AnalyticsTracker
import app.extensions.RestClient
import app.extensions.retryObservableWithResId
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ReportRequest
import com.dravafen.igglo.internals.ReportType
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.IggloSpinner
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import com.jakewharton.rxbinding3.widget.textChanges
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers

class ReportDialog : FullscreenDialog() {
    /**
     * Keys written by withTarget and read by onConfigure and sendReport.
     */
    companion object {
        /** name of the bundle parameter specifying the type of item to report on */
        private const val REPORT_TARGET_TYPE = "com.dravafen.igglo.dialog.REPORT_TARGET_TYPE"

        /** name of the bundle parameter specifying the uuid of the item to report on */
        private const val REPORT_TARGET_UUID = "com.dravafen.igglo.dialog.REPORT_TARGET_UUID"
    }

    /** Sends the current form field values to the server and updates the dialog state accordingly. */
    private fun sendReport(
        editText: EditText,
        primaryButton: ButtonWithProgressBar,
        secondaryButton: ButtonWithProgressBar,
        type: ReportType,
        arguments: Bundle,
        view: View
    ) {
        setButtonPressed(true)
        // The spinner replaces the text field and both buttons, so no second report can be started
        // while one is in flight.
        requireView().findViewById<IggloSpinner>(R.id.spinner).setVisibleOrInvisible(true)
        editText.setGone(true)
        primaryButton.setGone(true)
        secondaryButton.setGone(true)
        (context ?: return).run {
            RestClient.api
                .submitReport(
                    ReportRequest(
                        type,
                        arguments.getString(REPORT_TARGET_UUID)!!,
                        editText.text.toString()
                    )
                )
                .retryObservableWithResId(this, R.string.report_dialog_error_sending_report)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { restoreForm(editText, primaryButton, secondaryButton) }
                .`as`(
                    AutoDispose.autoDisposable(
                        AndroidLifecycleScopeProvider.from(
                            this@ReportDialog.viewLifecycleOwner,
                            Lifecycle.Event.ON_DESTROY
                        )
                    )
                )
                .subscribe({ onReportSent(type, it) }, this@ReportDialog::onReportError)
        }
    }

    /**
     * Restores the dialog UI back to the original form.
     */
    private fun restoreForm(
        editText: EditText,
        primaryButton: ButtonWithProgressBar,
        secondaryButton: ButtonWithProgressBar
    ) {
        // The spinner is set to gone rather than invisible, so it takes no space once the form is
        // back.
        requireView().findViewById<IggloSpinner>(R.id.spinner).setGone(true)
        editText.setGone(false)
        primaryButton.setGone(false)
        secondaryButton.setGone(false)
    }

    /**
     * Handles the success case for an attempt to create a report.
     */
    private fun onReportSent(type: ReportType, t: Unit) {
        LogUtil.debug("ReportDialog", "Sending done")
        AnalyticsTracker.track("Report for $type created")
        dismiss()
    }

    /**
     * Handles the error case for an attempt to create a report.
     */
    private fun onReportError(t: Throwable) {
        // Only logs; restoring the form is left to doFinally in sendReport.
        LogUtil.errorWithThrowable("ReportDialog", "Error sending report", t)
    }

    override fun onConfigure() {
        // Without arguments the dialog is left unconfigured.
        val arguments = arguments ?: return
        // Throws if the type is missing or is not a ReportType constant name.
        val type = ReportType.valueOf(arguments.getString(REPORT_TARGET_TYPE)!!)
        setTitle(R.string.report_dialog_title)
        setBodyText(
            when (type) {
                ReportType.USER_PROFILE -> R.string.report_dialog_user_text
                ReportType.MESSAGE_THREAD -> R.string.report_dialog_message_thread_text
                ReportType.PROPERTY -> R.string.report_dialog_property_text
            }
        )
        val editText = addEditText(R.string.report_dialog_placeholder)
        val primaryButton = addPrimaryButton(R.layout.view_dialog_button_solid_watermelon_on_white, R.string.generic_button_report)
        val secondaryButton = addSecondaryButton(R.layout.view_dialog_button_watermelon_outline_on_white, R.string.generic_button_cancel)
        // the report button is only enabled while the text is not blank
        editText.textChanges()
            .map(CharSequence::isNotBlank)
            .`as`(
                AutoDispose.autoDisposable(
                    AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
                )
            )
            .subscribe { primaryButton.isEnabled = it }
        // The listener captures the views, the type and the bundle from this configuration; it is
        // the clicked view.
        primaryButton.setOnClickListener { sendReport(editText, primaryButton, secondaryButton, type, arguments, it) }
        AnalyticsTracker.track("Report dialog shown for $type")
    }

    /**
     * The type is stored with toString and parsed back with valueOf in onConfigure, so the two
     * must produce and accept the same name. Returns this for chaining and must be called before
     * the dialog is shown.
     */
    fun withTarget(type: ReportType, uuid: String): ReportDialog {
        arguments = Bundle().apply {
            putString(REPORT_TARGET_TYPE, type.toString())
            putString(REPORT_TARGET_UUID, uuid)
        }
        return this
    }
}
