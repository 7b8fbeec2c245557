/*
 * Shows a full-width, transparent panel at the bottom of the screen that does not dim what is
 * behind it and lets outside touches reach it. Its one wired button builds a link from a string
 * template and the ids in the PAYLOAD argument, then opens that link with an ACTION_VIEW intent.
 * onCreateDialog styles the window, onStart widens it, and onViewCreated attaches the click
 * handler.
 */
package app.profile.edit

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.dravafen.igglo.R
import java.text.MessageFormat

class InvoiceActionDialog: AnalyticsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_invoice_requires_action_popup, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart; its width matches the parent and its height wraps
        // the layout.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button with id cancel_button opens the link, and the dialog is not dismissed here.
        requireView().findViewById<Button>(R.id.cancel_button)
            .setOnClickListener { it -> openScaLink(it) }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE)
            // Touches outside the dialog pass to the windows behind instead of being captured.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setGravity(Gravity.BOTTOM)
            // A colour of 0 is fully transparent, so only the inflated layout draws.
            window.setBackgroundDrawable(ColorDrawable(0))
        }
        return dialog
    }

    private fun openScaLink(view: View) {

        val context = context ?: return
        // A missing context or payload makes the click do nothing.
        val payload = arguments?.getParcelable<InvoiceRequiresActionPopupDialogPayload>("PAYLOAD") ?: return
        val depositId = payload.depositId
        val invoiceId = payload.invoiceId
        val appContext =  context ?: return

        val urlTemplate = context.getString(R.string.sca_link_template)
        val formatter = java.text.MessageFormat(urlTemplate)

        // The four values fill MessageFormat indices 0 to 3 in order: the locale tag, the literal
        // "deposit", the deposit id and the invoice id.
        val formattedUrlString = formatter.format(arrayOf("fi-FI", "deposit", depositId, invoiceId))
        val depositUri = Uri.parse(formattedUrlString)

        // Any app that handles the URI opens it; if none can, startActivity throws
        // ActivityNotFoundException.
        appContext.startActivity(Intent(Intent.ACTION_VIEW, depositUri))
    }

}
