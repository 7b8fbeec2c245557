package com.dravafen.igglo.view.searchEditView

import android.content.Context
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.internals.SearchManager.EditOperationTag
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.view.editableItem.EntryListingView
import com.dravafen.igglo.view.editableItem.EntryView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The criteria rows of a search (size, features, lease, rent). The rows of a saved search open
 * their dialogs in editing mode; the rows of the draft edit the draft.
 */
class SearchEntryListingView(
    context: Context, attrs: AttributeSet
) : EntryListingView<Search, EditOperationTag>(context, attrs) {

    override fun createEntryView(context: Context): EntryView<Search, EditOperationTag> =
        SearchEntryView(context)

    private var subscription: Disposable? = null

    /**
     * Screen rectangles of the rows' edit texts, in row order. Empty before the rows are laid out.
     */
    val editButtonRects: List<RectF>
        get() = entries.mapNotNull { entry ->
            entry.rootView?.findViewById<View>(R.id.edit_dialog_entry_edit_text)
                ?.takeIf { it.width > 0 && it.height > 0 }
                ?.let { view ->
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    RectF(
                        location[0].toFloat(), location[1].toFloat(),
                        (location[0] + view.width).toFloat(), (location[1] + view.height).toFloat()
                    )
                }
        }

    /**
     * Shows every row in its idle state, then follows the saved search's pending edits: a row
     * shows its spinner while a change to its field is being saved, and the saved search's values
     * once it is saved. Only the latest subscription is held.
     */
    fun showInitialState() {
        dispose()
        subscription = SearchManager.changedFields
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { changed ->
                val search = SearchManager.searches.value?.find { it.search_id == item?.search_id } ?: item ?: return@subscribe
                item = search
                entries.forEach { it.rootView?.update(search, it, it.tag in changed) }
            }
    }

    /** Stops following the pending edits; calling it again does nothing. */
    fun dispose() {
        subscription?.dispose()
        subscription = null
    }

    /**
     * A row of a saved search passes the search id, so its dialog saves the edited search instead
     * of the draft.
     */
    private class SearchEntryView(context: Context) : EntryView<Search, EditOperationTag>(context) {
        override fun createArguments(item: Search): Bundle = Bundle().apply {
            item.search_id?.let { putString(ARG_EDITING_SEARCH_ID, it) }
        }
    }

    private companion object {
        const val ARG_EDITING_SEARCH_ID = "com.dravafen.igglo.ARG_EDITING_SEARCH_ID"
    }
}
