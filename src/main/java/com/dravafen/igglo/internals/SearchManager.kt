/*
 * Keeps the user's backend searches and one local draft together in `searches`, and sends edits of
 * stored searches to the backend. The cached resource holds the backend list; its value changes
 * and every draft change lead to publishSearches, which appends the draft and emits the combined
 * list. saveSearch publishes the search being edited and starts the update request. On success the
 * returned search replaces the cached one, and changedFields is recomputed after each step. The
 * draft is also stored as JSON in preferences so that restoreDraft can load it again.
 */
package com.dravafen.igglo.internals

import android.annotation.SuppressLint
import android.content.Context
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.model.UserStatus
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.Optional
import com.uber.autodispose.AutoDispose
import app.extensions.CachedResource
import app.extensions.ManagerBase
import app.extensions.LoginManager
import app.extensions.PrefsManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import app.extensions.getOrNull
import app.extensions.withDefaultRetryObservable
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.text.MessageFormat

object SearchManager : ManagerBase() {
    private const val TAG = "SearchManager"

    /**
     * Backend searches followed by the draft, if one exists; it starts as an empty list, so
     * `value` is not null before the first load.
     */
    val searches: BehaviorSubject<List<Search>> = BehaviorSubject.createDefault(listOf<Search>())
    /**
     * Built once, from the first Context passed to makeUniqueName, and reused after that.
     */
    private var duplicateNameFormat: MessageFormat? = null

    /**
     * Has no initial value, so `value` is null until editDraft or restoreDraft runs; the code
     * treats null the same as an empty Optional.
     */
    val draft: BehaviorSubject<Optional<Search>> = BehaviorSubject.create<Optional<Search>>()

    /** Fields of the search being edited that differ from the stored version. */
    val changedFields: BehaviorSubject<Set<EditOperationTag>> =
        BehaviorSubject.createDefault(setOf<EditOperationTag>())
    /**
     * Non-null only while an update request is pending; updateChangedFields reports an empty set
     * whenever this is null.
     */
    private var updateSubscription: Disposable? = null
    val editingSearch: BehaviorSubject<Optional<Search>> = BehaviorSubject.create<Optional<Search>>()

    /**
     * Holds the failure of the last update; it is cleared by a new save, a successful save,
     * cancelEditing and cleanup.
     */
    val errors: BehaviorSubject<Optional<Throwable>> = BehaviorSubject.create<Optional<Throwable>>()

    private val searchesResource = object : CachedResource<List<Search>>(emptyList<Search>()) {
        private val resourceKey: String = "Searches"

        override val name: String get() = resourceKey

        override fun createRequest(): Single<List<Search>> {
            return RestClient.api.getSearches().withDefaultRetryObservable()
        }
    }

    /**
     * These run once, when the object is first accessed; the subscriptions made in
     * subscribeToUpdates are never disposed.
     */
    init {
        LoginManager.registerManager(this)
        searchesResource.observeLoginStatus()
        subscribeToUpdates()
    }

    /** Observable of [DepositLoadState] */
    val searchesState: Observable<DepositLoadState> get() = searchesResource.stateSubject

    // Set when MapViewFragment has just created a circle.
    var hasNewSearch = false

    /**
     * The flag is removed in onCleanup, so it reads as false after cleanup.
     */
    val isPendingSignup: Boolean
        get() = PrefsManager.getBoolean("com.dravafen.igglo.internals.SearchManager.pendingSignup", false)

    fun setPendingSignup(pendingSignup: Boolean) {
        PrefsManager.putBoolean("com.dravafen.igglo.internals.SearchManager.pendingSignup", pendingSignup)
    }

    /**
     * Disposing also triggers the request's doFinally, so resetPendingUpdate runs before the
     * editing search and error are cleared.
     */
    fun cancelEditing() {
        updateSubscription?.dispose()
        updateSubscription = null
        editingSearch.onNext(Optional.empty())
        errors.onNext(Optional.empty())
    }

    /**
     * With refresh set, the cached list is invalidated before the resource is asked to refresh.
     */
    fun fetchSearches(refresh: Boolean = false): Single<List<Search>> {
        if (refresh) {
            searchesResource.invalidate()
        }

        return searchesResource.refresh()
    }

    fun fetchSearch(id: String): Single<Search> {
        // The request ends on cleanup. The cached list and profile progress are updated
        // before the response is reduced to its search.
        return RestClient.api.extendSearch(id)
            .withDefaultRetryObservable()
            .takeUntil(cleanupCompletable)
            .doOnSuccess { response -> replaceSearchFromResponse(id, response) }
            .map { response -> extractSearch(response) }
    }

    /**
     * Starts from a blank Search when there is no draft. If no adapter is found, an empty string
     * is saved, which restoreDraft treats as no draft.
     */
    fun editDraft(operation: (Search) -> Search) {
        val current = draft.value?.getOrNull() ?: Search()
        val result = operation(current)
        draft.onNext(Optional.ofNullable(result))
        publishSearches()
        val converter = RestClient.moshiConverter.adapter(Search::class.java)
        val json = converter?.toJson(result)
        PrefsManager.putString("com.dravafen.igglo.internals.SearchManager.draft", json ?: "")
    }

    /**
     * Publishes even when nothing is stored, so `searches` still matches the cached list.
     */
    fun restoreDraft() {
        val json = PrefsManager.getString("com.dravafen.igglo.internals.SearchManager.draft", "")
        if (json.length > 0) {
            val converter = RestClient.moshiConverter.adapter(Search::class.java)
            draft.onNext(Optional.ofNullable(converter?.fromJson(json)))
        }
        publishSearches()
    }

    /**
     * Only the location and radius are zeroed; the other draft fields are kept.
     */
    fun resetDraft() {
        editDraft { it.copy(latitude = 0.0, longitude = 0.0, radius = 0) }
        setPendingSignup(false)
    }

    fun saveSearch(modifiedSearch: Search) {
        errors.onNext(Optional.empty())
        editingSearch.onNext(Optional.of(modifiedSearch))

        // Disposing the previous request runs its doFinally, which clears updateSubscription
        // before it is replaced below.
        updateSubscription?.dispose()
        val request = RestClient.api.updateSearch(modifiedSearch.searchIdOrDraft, modifiedSearch)
            .withDefaultRetryObservable()
            .doFinally { resetPendingUpdate() }
        updateSubscription = request
            .`as`(AutoDispose.autoDisposable<Search>(cleanupCompletable))
            .subscribe(
                { patchedSearch -> applyEditedSearch(modifiedSearch, patchedSearch) },
                { throwable -> onEditFailed(modifiedSearch, throwable) }
            )
        // This must come after updateSubscription is set, because a null subscription would make
        // the changed set empty.
        updateChangedFields()
    }

    /**
     * Only the cached list changes here. The draft is stored outside that list, so it stays in
     * `searches` even if its key matches.
     */
    fun removeSearch(id: String) {
        searchesResource.value = searchesResource.value.filter {
            it.searchIdOrDraft != id
        }
        publishSearches()
    }

    /**
     * Looks the search up in the current list first and falls back to the backend.
     *
     * @param id The id or draft key of the search to filter by.
     */
    fun observeSearch(id: String): Maybe<Search> {
        // The current list is checked first. Since firstElement stops as soon as a match is found,
        // fetchSearches is only subscribed to when the local list has no match.
        val localObservable = Single.just(searches.value)
        return Single.concat(localObservable, fetchSearches())
            .flatMapIterable<Search> { list -> list }
            .filter { search -> search.searchIdOrDraft == id }
            .firstElement()
            .takeUntil(firstCleanup)
    }

    /**
     * Same lookup, but it skips the local list and always goes through fetchSearches.
     */
    fun observeSearchFromBackend(id: String): Maybe<Search> {
        return fetchSearches()
            .flattenAsObservable<Search> { list -> list }
            .filter { search -> search.searchIdOrDraft == id }
            .firstElement()
            .takeUntil(firstCleanup)
    }

    /**
     * Example: with base "Home" and a search already named "Home", index 2 is tried by formatting
     * the resource pattern with ("Home", 2), and so on until no search has that name.
     */
    fun makeUniqueName(baseName: String, context: Context): String {
        if (duplicateNameFormat == null) {
            duplicateNameFormat =
                MessageFormat(context.getString(R.string.map_view_duplicate_search_name_format))
        }

        var index = 1
        while (true) {
            val name: String

            if (index == 1) {
                name = baseName
            } else {
                name = duplicateNameFormat!!.format(arrayOf(baseName, index))
            }

            val currentList = searches.value
            // `== true` turns a null list into "not unique".
            val isUnique = currentList?.none {
                it.name == name
            } == true

            if (isUnique) {
                return name
            }

            index++
        }
    }

    /**
     * Setting updateSubscription to null only drops the reference; the request itself was bound to
     * cleanupCompletable in saveSearch.
     */
    override fun onCleanup(): Completable {
        searchesResource.onLoggedOut()

        errors.onNext(Optional.empty())
        editingSearch.onNext(Optional.empty())
        changedFields.onNext(emptySet())
        updateSubscription = null
        PrefsManager.remove("com.dravafen.igglo.internals.SearchManager.pendingSignup")
        return Completable.complete()
    }

    @SuppressLint("CheckResult")
    private fun subscribeToUpdates() {
        // Profiles without federation_type are ignored. Because of distinctUntilChanged, the
        // statuses active, active, inactive cause a fetch only for the first and the third.
        ProfileManager.profileResourceSubject
            .filter { profile: Profile -> profile.federation_type != null }
            .map { profile -> profile.status == UserStatus.ACTIVE }
            .distinctUntilChanged()
            .subscribe(
                { userIsActive ->
                    LogUtil.debug(TAG, "User status changed: active=$userIsActive, refreshing searches")
                    fetchSearches()
                },
                { throwable -> LogUtil.warningWithThrowable(TAG, "ProfileManager.onCurrentChanged onError", throwable) }
            )

        searches.subscribe { list ->
            LogUtil.debug(TAG, "SearchManager has ${list.size} search(es)")
        }

        // Each value change of the cached resource is sent on, together with the draft, through
        // `searches`.
        searchesResource.valueChanges.subscribe(
            { _ ->
                publishSearches()
            },
            { throwable ->
                LogUtil.errorWithThrowable(TAG, "remoteSearchesResource onError", throwable)
            }
        )
    }

    /**
     * Example: a cached list [A, B] with draft D emits [A, B, D]; with no draft it emits [A, B].
     */
    private fun publishSearches() {
        val currentDraft = draft.value?.getOrNull()
        val value =
            if (currentDraft != null)
                searchesResource.value + currentDraft
            else
                searchesResource.value
        searches.onNext(value)
    }

    /**
     * The original is looked up by search_id in the cached list. If there is no editing search, no
     * cached original, or no pending request, an empty set is emitted.
     */
    private fun updateChangedFields() {
        val search = editingSearch.value?.getOrNull()

        val original = searchesResource.value.firstOrNull { it.search_id == search?.search_id }
        if (search == null || original == null || updateSubscription == null) {
            changedFields.onNext(emptySet<EditOperationTag>())
            return
        }

        val changedFields = mutableSetOf<EditOperationTag>()
        if (!original.hasSameHousingAndSize(search)) {
            changedFields.add(EditOperationTag.SIZE)
        }
        if (!original.hasSameFeatures(search)) {
            changedFields.add(EditOperationTag.FEATURES)
        }
        if (!original.matchesTimeAndLease(search)) {
            changedFields.add(EditOperationTag.LEASE_TYPE)
        }
        if (!original.hasSameMonthlyRent(search)) {
            changedFields.add(EditOperationTag.MONTHLY_RENT)
        }

        // A new set is emitted only when it differs from the last one, so subscribers don't get
        // repeats.
        if (this.changedFields.value != changedFields) {
            this.changedFields.onNext(changedFields)
        }
    }

    enum class EditOperationTag {
        SIZE,
        FEATURES,
        LEASE_TYPE,
        MONTHLY_RENT,
    }

    /**
     * Recomputes the changed set against the unchanged cached original, so the diff stays visible
     * while the error is shown.
     */
    private fun onEditFailed(search: Search, throwable: Throwable) {
        LogUtil.errorWithThrowable(TAG, "Editing search failed: ${search.searchIdOrDraft}", throwable)
        errors.onNext(Optional.of(throwable))
        updateChangedFields()
    }

    /**
     * The cached entry is replaced by the server's search, keeping the three counters from the
     * search that was sent.
     */
    private fun applyEditedSearch(original: Search, updated: Search) {
        errors.onNext(Optional.empty())
        // Keep the counters of the search that was sent for editing.
        searchesResource.value = searchesResource.value.map { current ->
            if (current.searchIdOrDraft == original.searchIdOrDraft) {
                updated.copy(
                    times_matched = original.times_matched,
                    times_listed = original.times_listed,
                    times_clicked = original.times_clicked
                )
            } else {
                current
            }
        }
        updateChangedFields()
        LogUtil.debug(TAG, "Editing search success: ${original.searchIdOrDraft}")
    }

    /**
     * Called from doFinally after success, error or disposal, so the changed set is emptied once
     * the request is done.
     */
    private fun resetPendingUpdate() {
        updateSubscription = null
        updateChangedFields()
    }

    /**
     * The response splits into the updated search and the progress; the search replaces the cached
     * entry with the same key, and the progress goes to ProfileManager.
     */
    private fun replaceSearchFromResponse(searchId: String, response: CreateOrExtendSearchResponse) {
        val (updatedSearch, progress) = response

        searchesResource.value = searchesResource.value.map { current ->
            if (current.searchIdOrDraft == searchId) {
                updatedSearch
            } else current
        }
        ProfileManager.updateWeightClasses(progress)
    }

    private fun extractSearch(it: CreateOrExtendSearchResponse) = it.search
}
