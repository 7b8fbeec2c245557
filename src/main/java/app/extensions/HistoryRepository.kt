/*
 * Keeps the user's rental history in a login-bound CachedResource and edits it optimistically.
 * Each add, update or remove first rewrites the cached list, sorted by from, and then sends the
 * matching RentalApi call. Errors are repaired per call: a failed add drops items without item_id,
 * a failed remove puts the removed item back, and a failed update refetches the whole list.
 * Cleanup resets the cache through onLoggedOut.
 */
package app.extensions

import com.dravafen.igglo.internals.DepositLoadState
import com.dravafen.igglo.model.HistoryItem
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

object HistoryRepository : ManagerBase() {
  /**
   * Starts as an empty list and uses the default requiresLogin of true.
   */
  val historyCache = object: CachedResource<List<HistoryItem>>(emptyList()) {
    override val name = "History"

    override fun createRequest(): Single<List<HistoryItem>> =
        RestClient.api.getRentalHistory()
  }

  init {
    LoginManager.registerManager(this)
    // From here on the list is fetched on each login and reset on each logout.
    historyCache.observeLoginStatus()
  }

  val historyItems: List<HistoryItem> get() = historyCache.value

  val resourceState: Observable<DepositLoadState> get() = historyCache.stateSubject

  val itemsObservable: Observable<List<HistoryItem>> get() = historyCache.valueChanges

  class HistoryItemComparator : Comparator<HistoryItem> {
    override fun compare(o1: HistoryItem, o2: HistoryItem): Int = compareValues(o1.from, o2.from)
  }

  override fun onCleanup(): Completable {
    historyCache.onLoggedOut()
    return Completable.complete()
  }

  fun addItem(item: HistoryItem): Single<Unit> {
    // Update locally, and then push to api. In case of failure, rollback to old value
    updateCache(historyCache.value + item)
    return RestClient.api.createRentalHistoryItem(item)
        .takeUntil(cleanupCompletable)
        .withDefaultRetryObservable()
        .doOnSuccess { confirmAdd(it) }
        .doOnError { rollbackAdd(it) }
        .map { unitAfterAdd(it) }
  }

  private fun confirmAdd(item: HistoryItem) {
    updateCache(
        historyCache.value.filter { it.item_id != null } + item
    )
  }

  private fun rollbackAdd(e: Throwable) {
    updateCache(historyCache.value.filter { it.item_id != null })
  }

  private fun unitAfterAdd(item: HistoryItem) = Unit

  fun removeItem(itemId: String): Completable {
    // We simply trust that our element can be removed
    // In case the removal fails, the element is added again

    val removed = historyCache.value.find { it.item_id == itemId }

    // Remove info from cache
    updateCache(historyCache.value.filter { it.item_id != itemId })

    // Remove info on the server
    // Doesn't wait for answer
    return RestClient.api.deleteRentalHistoryItem(itemId)
        .withDefaultRetryObservable()
        .ignoreElement()
        .takeUntil(cleanupCompletable)
        .doOnError { restoreItem(removed, it) }
  }

  private fun restoreItem(item: HistoryItem?, e: Throwable) = item?.let {
    updateCache(historyCache.value + it)
  }

  /**
   * Each write made from this object re-sorts the list ascending by from.
   */
  private fun updateCache(list: List<HistoryItem>) {
    historyCache.value = list.sortedWith(HistoryItemComparator())
  }

  fun updateItem(item: HistoryItem): Single<Unit> {
    // Items without an id can't be updated on the server
    val id = item.item_id ?: return Single.error(NullPointerException())
    updateCache(historyCache.value.filter { it.item_id != id } + item)
    return RestClient.api.updateRentalHistoryItem(id, item)
        .takeUntil(cleanupCompletable)
        .withDefaultRetryObservable()
        .doOnError { refreshAfterError(it) }
        .map { unitAfterUpdate(it) }
  }

  /**
   * Refetches the server's list to undo the optimistic update; the returned Single is not needed
   * because refresh subscribes to its own request.
   */
  private fun refreshAfterError(error: Throwable) {
    historyCache.refresh()
  }

  private fun unitAfterUpdate(item: HistoryItem) = Unit
}
