/*
 * Keeps the recommendation list for the logged-in session in one cache, sorted by request time,
 * and exposes it as snapshots, streams and server-backed changes. Reads use the resource's value
 * or valueChanges. Local writes go through setRecommendations, which keeps the list sorted. Delete
 * and status changes call the REST API with the default retry and then refresh the cache. The
 * enabled flag controls whether pending items reach observers.
 */
package app.extensions

import com.dravafen.igglo.internals.RecommendationStatusUpdate
import com.dravafen.igglo.internals.DepositLoadState
import com.dravafen.igglo.model.Recommendation
import com.dravafen.igglo.model.RecommendationStatus

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

object RecommendationRepository : ManagerBase() {
    /**
     * This one cache backs the list; createRequest supplies the server fetch, and every read and
     * write in this object goes through it.
     */
    val resource: CachedResource<List<Recommendation>> =
        object : CachedResource<List<Recommendation>>(emptyList()) {
            override fun createRequest(): Single<List<Recommendation>> =
                RestClient.api.getRecommendations()

            override val name = "Recommendation"
        }

    // Pending recommendations are only emitted by observeActivePending() while this is false.
    private val enabled: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * Passing true hides the pending recommendation; passing false again lets the latest one
     * through, unless it equals the one already emitted.
     */
    fun setEnabled(value: Boolean) {
        enabled.onNext(value)
    }

    /**
     * Runs on first access of the object, so the resource follows login status before any caller
     * uses it.
     */
    init {
        LoginManager.registerManager(this)
        resource.observeLoginStatus()
    }

    // First pending recommendation of each cached list.
    private fun pendingObservable(): Observable<Recommendation> =
        resource.valueChanges
            .switchMapMaybe { recommendations ->
                Observable.fromIterable(recommendations)
                    .filter { it.status == RecommendationStatus.PENDING }
                    .firstElement()
            }

    /**
     * Sorts ascending by requested; compareValues puts null before any value, and sortedWith is
     * stable, so equal times keep their order. Example: requested 3, 1, 2 becomes 1, 2, 3.
     */
    private class RecommendationComparator : Comparator<Recommendation> {
        override fun compare(o1: Recommendation, o2: Recommendation): Int = compareValues(o1.requested, o2.requested)
    }

    /**
     * Every local change passes through here so the cached list stays sorted.
     */
    private fun setRecommendations(recommendations: List<Recommendation>) {
        resource.value = recommendations.sortedWith(RecommendationComparator())
    }

    // Applies the new status to the cached list once the server has accepted it.
    private fun updateStatusLocally(recommendationId: String, newStatus: RecommendationStatus) {
        // An unknown id leaves every item as it is, but the list is still re-sorted and
        // re-assigned.
        setRecommendations(
            resource.value.map {
                if (it.recommendation_id == recommendationId) it.copy(status = newStatus) else it
            },
        )
    }

    /**
     * The error itself is ignored; the handler only asks the resource for a fresh load.
     */
    private fun onRefreshError(error: Throwable) {
        resource.refresh()
    }

    fun observeState(): Observable<DepositLoadState> = resource.stateSubject

    fun getAccepted(): List<Recommendation> = resource.value.filter { it.status == RecommendationStatus.ACCEPTED }

    fun observeAccepted(): Observable<List<Recommendation>> =
        resource.valueChanges
            .map { recommendations ->
                recommendations.filter { it.status == RecommendationStatus.ACCEPTED }
            }

    /**
     * The item is removed locally before the server call. If the call or the refresh after it fails, it is
     * re-added and re-sorted. An unknown id changes nothing, and nothing is restored.
     */
    fun deleteRecommendation(recommendationId: String): Completable {
        // Captured before the filter below so the error handler can put the same object back.
        val removedRecommendation = resource.value.firstOrNull { it.recommendation_id == recommendationId }
        setRecommendations(resource.value.filter { it.recommendation_id != recommendationId })

        return RestClient.api.deleteRecommendation(recommendationId)
            .withDefaultRetryObservable()
            .ignoreElement()
            .andThen(Completable.defer { resource.refresh().ignoreElement() })
            .doOnError { error ->
                if (removedRecommendation != null) {
                    // Appended to the list as it stands at failure time, then sorted back into
                    // place by requested.
                    setRecommendations(resource.value + removedRecommendation)
                }
            }
    }

    /**
     * The server call and the refresh both run before the local status is set, so a failure at
     * either step leaves the cached status unchanged.
     */
    fun updateStatus(
        recommendationId: String,
        newStatus: RecommendationStatus,
    ): Completable =
        RestClient.api.updateRecommendationStatus(
            recommendationId,
            RecommendationStatusUpdate(newStatus),
        )
            .withDefaultRetryObservable()
            .ignoreElement()
            .andThen(Completable.defer { resource.refresh().ignoreElement() })
            .doOnComplete { updateStatusLocally(recommendationId, newStatus) }
            .doOnError { onRefreshError(it) }

    /**
     * A list with no pending item emits nothing, so the last pending one stays current. Example:
     * pending A is shown, then enabled goes true and then false; A is combined again, but
     * distinctUntilChanged drops it.
     */
    fun observeActivePending(): Observable<Recommendation> =
        Observables.combineLatest(pendingObservable(), enabled)
            .filter { (_, isEnabled) -> !isEnabled }
            .map { (recommendation, _) -> recommendation }
            .distinctUntilChanged()

    /**
     * The returned Completable finishes at once and does not wait on the resource.
     */
    override fun onCleanup(): Completable {
        resource.onLoggedOut()
        return Completable.complete()
    }
}
