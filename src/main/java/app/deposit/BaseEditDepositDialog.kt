/*
 * Shared base for full-screen dialogs that each edit one part of the deposit held in
 * DepositManager.editSubject. Subclasses inflate a layout containing cancel_button and
 * save_button, read the current deposit with getDeposit and implement save to publish a modified
 * copy. Save runs save and then dismisses, while cancel only dismisses.
 */
package app.deposit

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import app.profile.edit.AnalyticsFragment
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.model.EditableDeposit

abstract class BaseEditDepositDialog : AnalyticsFragment() {

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to fill the screen each time the dialog starts.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.cancel_button).setOnClickListener { onCancelClicked(it) }
        requireView().findViewById<Button>(R.id.save_button).setOnClickListener { onSaveClicked(it) }
    }

    private fun onCancelClicked(@Suppress("UNUSED_PARAMETER")view: View) {
        dismiss()
    }

    private fun onSaveClicked(@Suppress("UNUSED_PARAMETER")view: View) {
        // save runs before dismiss so subclasses can still read their inputs through requireView.
        save()
        dismiss()
    }

    abstract fun save()

    fun saveDeposit(modified: EditableDeposit) {
        DepositManager.editSubject.onNext(modified)
    }

    fun getDeposit(): EditableDeposit {
        // The !! throws if the subject holds no deposit, so one must be published before any
        // subclass builds its view.
        return DepositManager.editSubject.value!!
    }

    fun updateDeposit(value: EditableDeposit) {
        saveDeposit(value)
    }

    companion object
}
