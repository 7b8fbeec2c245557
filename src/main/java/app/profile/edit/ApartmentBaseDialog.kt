/*
 * Decides from an id argument whether the dialog edits a saved search or the draft, and sends
 * reads and writes to the matching SearchManager store. Subclasses read currentSearch to fill in
 * their views and pass a copy-style lambda to updateSearch when the user confirms.
 */
package app.profile.edit

import android.view.WindowManager
import app.extensions.getOrNull
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.util.LogUtil

open class ApartmentBaseDialog : AnalyticsFragment() {
    private val editingSearchId: String? get() = arguments?.getString("com.dravafen.igglo.ARG_EDITING_SEARCH_ID")

    /**
     * When editing, the lambda runs here on currentSearch and the result is saved; for the draft,
     * the lambda itself goes to editDraft.
     */
    fun updateSearch(update: (Search) -> Search) {
        if (isEditing) {
            SearchManager.saveSearch(update(currentSearch))
        } else {
            SearchManager.editDraft(update)
        }
    }

    val currentSearch: Search
        get() {
            if (isEditing) {
                return with(SearchManager) {
                    // Tries the edited-search value first, then looks up the id in the saved list,
                    // and finally logs an error and returns a default Search, so the getter never
                    // yields null.
                    editingSearch.value?.getOrNull()
                        ?: searches.value?.find { it.search_id == editingSearchId }
                        ?: run {
                            LogUtil.errorWithThrowable(
                                TAG, "SearchManager does not have search to be edited!",
                                IllegalStateException("missing search")
                            ); Search()
                        }
                }
            }

            return SearchManager.draft.value?.getOrNull()
                ?: Search()
        }

    val isEditing: Boolean
        get() = !editingSearchId.isNullOrEmpty()

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    companion object {
        const val TAG = "ApartmentBaseDialog"
    }
}
