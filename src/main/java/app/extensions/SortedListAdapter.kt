/*
 * Base RecyclerView adapter backed by a SortedListIterable built with a callback. The callback
 * forwards inserts, removes, moves and changes to the matching notify calls, orders items by
 * compareTo and matches them by stableId. updateItems diffs a new collection against the current
 * contents by stableId, then publishes the resulting size on itemCountSubject. bindUpdateState
 * combines an external load-state stream with that emptiness signal to toggle progress and error
 * views on the main thread, and shows a snackbar on refresh failures. dispose clears the
 * subscriptions made by bindUpdateState.
 */
package app.extensions

import android.annotation.SuppressLint
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.google.android.material.snackbar.Snackbar
import com.dravafen.igglo.internals.DepositLoadState
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.setVisibleOrInvisible
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

abstract class SortedListAdapter<T : StableIdItem<T>, VH : RecyclerView.ViewHolder>(javaClass: Class<T>) :
    RecyclerView.Adapter<VH>() {

    private val tag = "SortedListAdapter"

    private val callback = object : SortedList.Callback<T>() {
        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }

        // Items that are equal by equals are treated as unchanged, so no change notification is
        // sent for them.
        override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem

        // Identity is the stableId alone, so an item whose fields changed is still recognised as
        // the same row.
        override fun areItemsTheSame(item1: T, item2: T): Boolean = item1.stableId == item2.stableId

        override fun compare(o1: T, o2: T): Int = o1.compareTo(o2)
    }

    private val disposables = CompositeDisposable()

    val sortedList = SortedListIterable<T>(javaClass, callback)

    /**
     * Starts at 0 so the emptiness stream has a value before the first updateItems; combineLatest
     * emits only after both sources have.
     */
    val itemCountSubject: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)

    private fun isCountZero(count: Int): Boolean {
        return count == 0
    }

    /**
     * Emits true while the published item count is 0.
     */
    private val isEmptySubject: Observable<Boolean> = itemCountSubject.map(::isCountZero)

    private data class ListState(val updateState: DepositLoadState, val empty: Boolean)

    open fun dispose() {
        disposables.clear()
    }

    @SuppressLint("CheckResult")
    fun bindUpdateState(
        updateStateObservable: Observable<DepositLoadState>,
        progressBar: View?,
        progressContainer: View?,
        error: View?,
        errorText: String?,
        rootLayout: ViewGroup?
    ) {
        // Clears earlier subscriptions so that binding again does not stack handlers on old views.
        disposables.clear()

        (progressBar ?: progressContainer ?: error)?.let { errorView ->
            // Display error view as snackbar if possible
            if (errorText != null) {
                // The snackbar anchors on the first non-null of progressBar, progressContainer and
                // error. When all three are null, or errorText is null, no failure snackbar is set
                // up.
                val onRefreshFailed = updateStateObservable
                    .filter(::isRefreshFailed)
                disposables.add(onRefreshFailed
                    .subscribe(
                        { state -> showUpdateSnackbar(errorView, errorText, state) },
                        ::logUpdateError
                    )
                )
            }
        }

        // Pairs the latest load state with the latest emptiness flag and emits a new ListState
        // whenever either one changes.
        val isEmptyObservable = Observable.combineLatest(
            updateStateObservable,
            isEmptySubject,
            UpdateStateCombiner<DepositLoadState, Boolean, ListState>()
        )

        // distinctUntilChanged compares ListState instances by data-class equality, so a repeated
        // identical state skips the view work.
        disposables.add(isEmptyObservable
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { state -> applyListState(rootLayout, progressBar, progressContainer, error, state) },
                { t: Throwable -> hideOnError(progressBar, progressContainer, error, t) },
                { hideAll(progressBar, progressContainer, error) }
            )
        )
    }

    override fun getItemCount(): Int {
        return sortedList.size()
    }

    /**
     * Update list and notify UI.
     */
    fun updateItems(items: Collection<T>) {
        // Collects old items whose stableId is absent from the new collection. This scan and the
        // lookup below are both linear, so one update costs about new size × current size
        // comparisons.
        val allDeleted = sortedList
            .filterNot { oldValue -> items.any { newValue -> newValue.stableId == oldValue.stableId } }
        val newItems = ArrayList<T>()
        val modifiedItems = ArrayList<Pair<T, T>>()

        items.forEach { newValue ->
            val old = sortedList.firstOrNull { it.stableId == newValue.stableId }

            if (old == null) {
                newItems.add(newValue)
            } else if (newValue != old) {
                modifiedItems.add(Pair(old, newValue))
            }
        }

        if (allDeleted.isNotEmpty() || modifiedItems.isNotEmpty()) {
            sortedList.beginBatchedUpdates()
            allDeleted.forEach { sortedList.remove(it) }
            modifiedItems.forEach {
                val oldItem = it.first
                val newItem = it.second
                // The index is looked up inside the batch, after removals, so it reflects the
                // already-modified list. updateItemAt may move the item if its sort position
                // changed.
                val index = sortedList.indexOf(oldItem)
                sortedList.updateItemAt(index, newItem)
            }
            sortedList.endBatchedUpdates()
        }

        // Items with stableIds not yet present are added after the batch.
        sortedList.addAll(newItems)
        // Publishing the size after addAll drives isEmptySubject, and through it the progressBar
        // visibility set in bindUpdateState.
        itemCountSubject.accept(sortedList.size())
    }

    /**
     * Positions outside the current list are ignored instead of being passed to notifyItemChanged.
     */
    fun refreshItemAt(position: Int) {
        if (position >= 0 && position < sortedList.size()) {
            notifyItemChanged(position)
        }
    }

    /**
     * The casts are unchecked. The shown code uses this class only with DepositLoadState and
     * Boolean, which match the ListState it builds.
     */
    class UpdateStateCombiner<T1 : Any, T2 : Any, R : Any> : BiFunction<T1, T2, R> {
        override fun apply(t1: T1, t2: T2): R {
            val empty = t2 as Boolean
            val updateState = t1 as DepositLoadState
            return ListState(updateState, empty) as R
        }
    }

    private fun applyListState(
        rootLayout: ViewGroup?,
        progressBar: View?,
        progressContainer: View?,
        error: View?,
        listState: ListState
    ) {
        val (updateState, empty) = listState

        // When a root layout is given, the visibility changes below are animated.
        rootLayout?.let { TransitionManager.beginDelayedTransition(it) }

        // progressBar is shown on LOGIN_REQUIRED, and in the loaded states only while the list is
        // empty. progressContainer is shown only during INITIAL_LOADING, and error only on
        // NOT_LOADED. Any other state leaves the views as they are.
        when (updateState) {
            DepositLoadState.LOGIN_REQUIRED -> {
                progressBar?.setVisibleOrInvisible(true)
                progressContainer?.setVisibleOrInvisible(false)
                error?.setVisibleOrInvisible(false)
            }
            DepositLoadState.NOT_LOADED -> {
                progressBar?.setVisibleOrInvisible(false)
                progressContainer?.setVisibleOrInvisible(false)
                error?.setVisibleOrInvisible(true)
            }
            DepositLoadState.INITIAL_LOADING -> {
                progressBar?.setVisibleOrInvisible(false)
                progressContainer?.setVisibleOrInvisible(true)
                error?.setVisibleOrInvisible(false)
            }
            DepositLoadState.LOADED,
                DepositLoadState.REFRESHING,
                DepositLoadState.REFRESH_FAILED -> {
                progressBar?.setVisibleOrInvisible(empty)
                progressContainer?.setVisibleOrInvisible(false)
                error?.setVisibleOrInvisible(false)
            }
            else -> {
            }
        }
    }

    /**
     * A stream error hides all three views; the throwable is not logged here.
     */
    private fun hideOnError(
        progressBar: View?,
        progressContainer: View?,
        error: View?,
        throwable: Throwable
    ) {
        progressBar?.setVisibleOrInvisible(false)
        progressContainer?.setVisibleOrInvisible(false)
        error?.setVisibleOrInvisible(false)
    }

    private fun hideAll(progressBar: View?, progressContainer: View?, error: View?) {
        progressBar?.setVisibleOrInvisible(false)
        progressContainer?.setVisibleOrInvisible(false)
        error?.setVisibleOrInvisible(false)
    }

    private fun isRefreshFailed(state: DepositLoadState): Boolean =
        state == DepositLoadState.REFRESH_FAILED

    /**
     * Shows a long snackbar with the errorText given to bindUpdateState, anchored on the chosen
     * view.
     */
    private fun showUpdateSnackbar(view: View, message: String, state: DepositLoadState) {
        Snackbar
            .make(view, message, Snackbar.LENGTH_LONG)
            .show()
    }

    private fun logUpdateError(it: Throwable) {
        LogUtil.debugWithThrowable(tag, "updateStateObservable onError", it)
    }
}
