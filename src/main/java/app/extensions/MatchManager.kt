/*
 * Holds a cached list of offered apartments loaded through the REST client with default retries,
 * and serves it filtered, searched or refreshed. Ids marked as shown are kept in a preference set
 * until the backend confirms them, and matches() hides those ids even while the cache still says
 * they were not shown. The manager registers itself with LoginManager when first accessed. Its
 * cleanup clears both the cache and the pending set.
 */
package app.extensions

import com.dravafen.igglo.internals.DepositLoadState
import com.dravafen.igglo.model.OfferedApartment
import com.dravafen.igglo.util.LogUtil
import com.uber.autodispose.AutoDispose
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Handles retrieving [OfferedApartment] instances from the API client.
 */
object MatchManager : ManagerBase() {

    /**
     * Preference key of the pending-id set that markAsShown fills and onMarkShownSuccess drains.
     */
    private const val RETRY_SHOWN_KEY = "com.dravafen.igglo.MatchManager.retryShown"

    // Property ids marked as shown locally whose backend request has not yet succeeded.
    private val retryShown: Set<String>
        get() = PrefsManager.getStringSet(RETRY_SHOWN_KEY, setOf())

    // Persist to Preference.
    private fun saveRetryShown(collection: Set<String>) {
        PrefsManager.putStringSet(RETRY_SHOWN_KEY, collection)
    }

    private fun onMarkShownSuccess(propertyId: String, @Suppress("UNUSED_PARAMETER") unit: Unit) {
        // Only this id leaves the pending set; other ids still waiting for confirmation stay
        // hidden.
        saveRetryShown(retryShown - propertyId)
    }

    private fun onMarkShownError(error: Throwable) {
        LogUtil.errorWithThrowable("MatchManager", "Failed to set match as shown", error)
    }

    /**
     * Observable which filters out shown and pending matches and sorts the rest by property id.
     */
    fun matches(): Observable<List<OfferedApartment>> =
        matchesResource.valueChanges.map { list ->
            list
                    .filter { !it.notification_shown && !retryShown.contains(it.property_id) }
                    .sortedBy { it.property_id }
        }

    /**
     * The cache starts as an empty list, so getMatches() returns nothing until the first request
     * succeeds.
     */
    private val matchesResource: CachedResource<List<OfferedApartment>> = object : CachedResource<List<OfferedApartment>>(listOf()) {
        override fun createRequest(): Single<List<OfferedApartment>> {
            return RestClient.apiClient.getOfferedApartments().withDefaultRetryObservable()
        }

        override val name = "MatchesResource"
    }

    /**
     * Resends at most one pending id per call; the rest stay pending for later calls. An empty set
     * sends nothing.
     */
    fun markStoredAsShown() {
        retryShown
                .firstOrNull()
                ?.let { markAsShown(it) }
    }

    init {
        LoginManager.registerManager(this)

        matchesResource.observeLoginStatus()
    }

    /**
     * Completes at once; PrefsManager.remove writes with apply, so the key is removed from memory
     * before the disk write finishes.
     */
    override fun onCleanup(): Completable {
        matchesResource.onLoggedOut()
        PrefsManager.remove(RETRY_SHOWN_KEY)
        return Completable.complete()
    }

    fun fetchMatches(): Single<List<OfferedApartment>> = matchesResource.refresh()

    fun matchesState(): Observable<DepositLoadState> = matchesResource.stateSubject

    /**
     * The cached list is searched first. firstElement stops at a local hit, so the remote refresh
     * is subscribed only when the cache lacks the id. The Maybe completes empty when neither list
     * contains it.
     */
    fun matchForProperty(propertyId: String): Maybe<OfferedApartment> {
        val localObservable = Observable.fromIterable(getMatches())
        val remoteObservable = fetchMatches().flattenAsObservable { it }
        return Observable.concat(localObservable, remoteObservable)
                .filter { it.property_id == propertyId }
                .firstElement()
    }

    fun getMatches(): List<OfferedApartment> =
            matchesResource.value

    /**
     * Emits the filtered cached list, then the filtered refreshed list. Empty results are dropped,
     * so subscribers see zero, one or two lists.
     */
    fun matchesBySearch(searchId: String): Observable<List<OfferedApartment>> {
        val localObservable = Single.just(getMatches().filter { it.search_id == searchId })
        val remoteObservable = fetchMatches().map { list -> list.filter { it.search_id == searchId } }

        return Single.concat(localObservable, remoteObservable)
                .filter { it.isNotEmpty() }
                .toObservable()
    }

    fun markAsShown(propertyId: String) {
        LogUtil.debug("MatchManager", "markAsShown " + propertyId)
        // The id is stored before the request and removed only on success, so after a failure it
        // stays hidden and markStoredAsShown can resend it.
        saveRetryShown(retryShown + propertyId)

        // Markup the regular collection
        matchesResource.value = (matchesResource.value.map { offeredApartment ->
            if (offeredApartment.property_id == propertyId) {
                // The updated copy is written back to the cache, which also drops it from
                // matches() before the backend answers.
                offeredApartment.copy(notification_shown = true)
            } else offeredApartment
        })
        // Perform the request; on success the property is removed from the pending set.
        RestClient
                .apiClient
                .updateSearchMatch(propertyId)
                .`as`(AutoDispose.autoDisposable(scope()))
                .subscribe({ onMarkShownSuccess(propertyId, it) }, { this.onMarkShownError(it) })
    }
}
