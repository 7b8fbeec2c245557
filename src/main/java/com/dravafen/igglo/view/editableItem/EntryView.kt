/*
 * One row of an editable listing. It inflates a shared row layout, shows the entry's label, and
 * shows either the formatted value or the hint depending on the entry's validity check. After bind
 * the row is editable: tapping it runs the started callback and opens the entry's dialog, and
 * update also switches between the edit text and the spinner for the loading state. The editable
 * flag is a savedState property, and child views are left out of state saving.
 */
package com.dravafen.igglo.view.editableItem

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import com.dravafen.igglo.R
import com.dravafen.igglo.view.IggloSpinner
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import app.extensions.canonicalClassName
import viewstate.restoreState
import viewstate.saveState
import viewstate.savedState

open class EntryView<T, Tag>
constructor(
    context: Context
) : RelativeLayout(context) {

    /**
     * This becomes true in bind, and until then update leaves the edit text and spinner untouched.
     */
    private var editable by savedState(false)

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.view_edit_dialog_entry, this, true)
    }

    private fun onEditClick(
        editingStartedAction: () -> Unit, entry: Entry<T, Tag>,
        entryView: EntryView<T, Tag>, item: T, fragmentManager: FragmentManager,
        view: View) {
        editingStartedAction.invoke()
        entry.dialogFactory.invoke()
            .apply {
                arguments = entryView.createArguments(item)
            }
            .also { dialog ->
                fragmentManager.run {
                    // A dialog already shown under its class name blocks a second one, for example
                    // after a quick double tap.
                    if (findFragmentByTag(dialog.canonicalClassName) == null) {
                        dialog.show(fragmentManager, dialog.canonicalClassName)
                    }
                }
            }
    }

    /**
     * By default the dialog gets no arguments, and subclasses override this to pass item data.
     */
    protected open fun createArguments(item: T): Bundle = Bundle()

    private fun setLoading(item: T, entry: Entry<T, Tag>, loading: Boolean) {
        if (loading) {
            // INVISIBLE keeps the edit text's space, so the row does not shift while the spinner
            // is showing.
            findViewById<TextView>(R.id.edit_dialog_entry_edit_text).setVisibleOrInvisible(false)
            findViewById<IggloSpinner>(R.id.edit_dialog_entry_progress_bar).setVisibleOrInvisible(true)
        } else {
            findViewById<TextView>(R.id.edit_dialog_entry_edit_text).setVisibleOrInvisible(true)
            findViewById<IggloSpinner>(R.id.edit_dialog_entry_progress_bar).setGone(true)
            findViewById<TextView>(R.id.edit_dialog_entry_edit_text)
                .text = context.getString(
                if (entry.validationFunction.invoke(item)) {
                    R.string.generic_button_edit
                } else {
                    R.string.generic_button_specify
                }).toLowerCase()
        }
    }

    fun bind(item: T, fragmentManager: FragmentManager,
             entry: Entry<T, Tag>,
             editingStartedAction: () -> Unit
    ) {
        editable = true
        setLoading(item, entry, false)
        findViewById<TextView>(R.id.edit_dialog_entry_edit_text).maxHeight = Integer.MAX_VALUE
        findViewById<TextView>(R.id.edit_dialog_entry_edit_text).maxWidth = Integer.MAX_VALUE
        // The listener captures this item, so a later refreshEntries does not change what the
        // dialog receives; only a new bind does.
        findViewById<ConstraintLayout>(R.id.edit_dialog_row).setOnClickListener { view ->
            onEditClick(editingStartedAction, entry, this@EntryView, item, fragmentManager, view)
        }
        entry.prepareTextView?.invoke(findViewById(R.id.edit_dialog_entry_value), item)
    }

    /**
     * Every row inflates the same child ids, so only this view's own state is frozen and thawed,
     * which keeps rows from overwriting each other.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    open fun update(item: T, entry: Entry<T, Tag>, loading: Boolean) {
        val valid = entry.validationFunction.invoke(item)
        findViewById<TextView>(R.id.edit_dialog_entry_label)
            .text = context.getString(entry.labelResourceId).toLowerCase()
        findViewById<TextView>(R.id.edit_dialog_entry_hint).setText(entry.hintResourceId)
        // For example, an invalid item leaves the value empty and gone and shows the hint, while a
        // valid one shows updateFunction's text and hides the hint.
        findViewById<TextView>(R.id.edit_dialog_entry_value).text = if (valid) {
            entry.updateFunction.invoke(item)
        } else {
            ""
        }
        findViewById<TextView>(R.id.edit_dialog_entry_hint).setGone(valid)
        findViewById<TextView>(R.id.edit_dialog_entry_value).setGone(!valid)
        if (editable) {
            setLoading(item, entry, loading)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The state from super passes through saveState on save and through restoreState on
        // restore, so these two overrides belong together.
        super.onRestoreInstanceState(restoreState(state))
    }

    override fun onSaveInstanceState(): Parcelable? = saveState(super.onSaveInstanceState())
}
