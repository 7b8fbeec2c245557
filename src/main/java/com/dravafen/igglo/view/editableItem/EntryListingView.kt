/*
 * A vertical LinearLayout that builds one EntryView row for each Entry and keeps the rows in step
 * with the current item. setData rebuilds every row, startEditing also binds click handling, and
 * refreshEntries only redraws the values.
 */
package com.dravafen.igglo.view.editableItem

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import com.dravafen.igglo.R

abstract class EntryListingView<T, Tag>(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    protected var entries: List<Entry<T, Tag>> = emptyList()
    protected var item: T? = null

    protected val TAG = "EntryListingView<T, Tag>"

    init {
        orientation = VERTICAL
    }

    abstract fun createEntryView(context: Context): EntryView<T, Tag>

    private fun populateEntries(item: T) {
        // Each entry is copied with a new row view, so the caller's Entry objects keep their own
        // rootView.
        entries = entries.map {
            it.copy(rootView = createEntryView(context))
        }
        entries.forEach { entry ->
            addView(entry.rootView)
            entry.prepareTextView?.invoke(entry.rootView?.findViewById(R.id.edit_dialog_entry_value), item)
        }
    }

    fun startEditing(
        item: T, fragmentManager: FragmentManager, entries: List<Entry<T, Tag>>, editingStartedAction: () -> Unit
    ) {
        setData(item, entries)
        this.entries.forEach {
            it.rootView?.bind(item, fragmentManager, it, editingStartedAction)
        }
    }

    protected fun setData(item: T, entries: List<Entry<T, Tag>>) {
        this.entries = entries
        this.item = item
        // Old rows are removed before new ones are added, so repeated calls don't stack views.
        removeAllViews()
        populateEntries(item)
        refreshEntries(item)
    }

    fun refreshEntries(item: T) {
        this.item = item
        entries.forEach {
            it.rootView?.update(item, it, false)
        }
    }

    val validationPassed: Boolean
        get() = entries.all { it.validationFunction.invoke(item!!) }
}
