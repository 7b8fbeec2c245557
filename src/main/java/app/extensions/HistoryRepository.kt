package app.extensions

import com.dravafen.igglo.internals.ResourceState
import com.dravafen.igglo.model.HistoryItem
import me.a0_2
import me.b_2
import me.s_2

/**
 * Registers for logout cleanup and ties the history cache to login status, so the list loads on
 * login and resets to empty on logout.
 */
object HistoryRepository : ManagerBase() {
  val historyCache = object: CachedResource<List<HistoryItem>>(emptyList()) {
    override val name = "History"

    override fun createRequest(): a0_2<List<HistoryItem>> =
        Rest.get().getRentalHistory()
  }

  init {
    LoginManager.registerManager(this)
    historyCache.observeLoginStatus()
  }

  val historyItems: List<HistoryItem> get() = historyCache.value

  val resourceState: s_2<ResourceState> get() = historyCache.stateSubject

  val itemsObservable: s_2<List<HistoryItem>> get() = historyCache.valueChanges

  class HistoryItemComparator : Comparator<HistoryItem> {
    override fun compare(o1: HistoryItem, o2: HistoryItem): Int = compareValues(o1.from, o2.from)
  }

  override fun onCleanup(): b_2 {
    historyCache.onLoggedOut()
    return b_2.i()
  }

  fun addItem(item: HistoryItem): a0_2<Unit> {
    // Update locally, and then push to api. In case of failure, rollback to old value
    updateCache(historyCache.value + item)
    // The cache already holds the new item, with whatever itemId it came with, before the server
    // call is made.
    return Rest.get().createRentalHistoryItem(item)
        .L(cleanupCompletable)
        .withDefaultRetryObservable()
        .s { confirmAdd(it) }
        .q { rollbackAdd(it) }
        .C { unitAfterAdd(it) }
  }

  /**
   * Drops every entry without an itemId, which removes the local copy, then appends the item the
   * server returned.
   */
  private fun confirmAdd(item: HistoryItem) {
    updateCache(
        historyCache.value.filter { it.itemId != null } + item
    )
  }

  /**
   * Every entry still lacking an itemId is dropped, including other adds that are still pending.
   */
  private fun rollbackAdd(e: Throwable) {
    updateCache(historyCache.value.filter { it.itemId != null })
  }

  private fun unitAfterAdd(item: HistoryItem) = Unit

  fun removeItem(itemId: String): b_2 {
    // We simply trust that our element can be removed
    // In case the removal fails, the element is added again

    val removed = historyCache.value.find { it.itemId == itemId }

    // Remove info from cache
    updateCache(historyCache.value.filter { it.itemId != itemId })

    // Remove info on the server
    // Doesn't wait for answer
    return Rest.get().deleteRentalHistoryItem(itemId)
        .withDefaultRetryObservable()
        .A()
        .w(cleanupCompletable)
        .l { restoreItem(removed, it) }
  }

  /**
   * Does nothing when the id was not in the cache. Otherwise the item is appended and re-sorted
   * into place.
   */
  private fun restoreItem(item: HistoryItem?, e: Throwable) = item?.let {
    updateCache(historyCache.value + it)
  }

  /**
   * Every cache write goes through here, so the list is always ordered by from, ascending.
   * compareValues puts a null before any non-null value.
   */
  private fun updateCache(list: List<HistoryItem>) {
    historyCache.value = list.sortedWith(HistoryItemComparator())
  }

  fun updateItem(item: HistoryItem): a0_2<Unit> {
    // Items without an id can't be updated on the server
    val id = item.itemId ?: return a0_2.t(NullPointerException())
    // Replaces the entry with the same id, or appends it if none matches.
    updateCache(historyCache.value.filter { it.itemId != id } + item)
    return Rest.get().updateRentalHistoryItem(id, item)
        .L(cleanupCompletable)
        .withDefaultRetryObservable()
        .q { refreshAfterError(it) }
        .C { unitAfterUpdate(it) }
  }

  /**
   * The previous entry is not kept, so the whole list is reloaded from the server instead of being
   * restored.
   */
  private fun refreshAfterError(error: Throwable) {
    historyCache.refresh()
  }

  private fun unitAfterUpdate(item: HistoryItem) = Unit
}
