/*
 * Keeps the tenant's deposit, its price and the deposit credits in three CachedResource instances,
 * and exposes each as a stream that starts emitting only after that resource first reaches LOADED.
 * Editing goes through editSubject: startEdit seeds it with a blank form or a copy of the cached
 * deposit, and initDeposit sends its current value to the backend and stores the returned deposit.
 * The other backend calls end early when cleanupCompletable terminates, and refresh or overwrite
 * the matching resource. Eligibility is cached in preferences for one day, and onCleanup resets
 * the resources, those preferences and the edit state.
 */
package com.dravafen.igglo.internals

import android.content.Context
import com.dravafen.igglo.model.Deposit
import com.dravafen.igglo.model.DepositPrice
import com.dravafen.igglo.model.DepositStatus
import com.dravafen.igglo.model.EditableDeposit
import com.dravafen.igglo.model.YesNoUnknown
import com.dravafen.igglo.util.LogUtil
import com.uber.autodispose.AutoDispose
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import app.extensions.CachedResource
import app.extensions.LoginManager
import app.extensions.ManagerBase
import app.extensions.PrefsManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import app.extensions.filterPresent
import app.extensions.withDefaultRetryObservable
import app.stripe.CustomerSessionManager

/**
 * A single object shared across the app, so its cached values and edit state stay until onCleanup
 * resets them.
 */
object DepositManager : ManagerBase() {
  enum class DepositSection {
    LANDLORD_DETAILS,
    LEASE_START_DATE,
    PROPERTY_ADDRESS,
    PROPERTY_RENT,
    TENANT_DETAILS
  }

  /**
   * Kotlin runs init blocks and property initializers in textual order, so this runs before any
   * resource below exists.
   */
  init {
    LoginManager.registerManager(this)
  }

  private val depositResource: CachedResource<Deposit> = object : CachedResource<Deposit>(
      Deposit.EMPTY
  ) {
    override val name: String = "Deposit"

    // A missing deposit, or one that isActive rejects, becomes Deposit.EMPTY through toSingle's
    // default, so the request yields an empty deposit instead of a canceled or declined one.
    override fun createRequest(): Single<Deposit> = RestClient.apiClient.getTenantDeposit()
        .filterPresent()
        .filter { deposit -> deposit.isActive() }
        .toSingle(Deposit.EMPTY)

    // Canceled deposits and deposits the landlord declined count as no deposit.
    private fun Deposit.isActive(): Boolean = status != DepositStatus.CANCELED && landlord_accepts != YesNoUnknown.NO
  }

  private val priceResource: CachedResource<DepositPrice> = object :
      CachedResource<DepositPrice>(DepositPrice()) {
    override val name: String = "DepositPrice"

    override fun createRequest(): Single<DepositPrice> = RestClient.apiClient.getDepositPrice()
  }

  private val creditResource: CachedResource<DepositCredits> = object :
      CachedResource<DepositCredits>(DepositCredits()) {
    override val name: String = "DepositCredits"

    override fun createRequest(): Single<DepositCredits> = RestClient.apiClient.getDepositCredits()
  }

  /**
   * Has no value until startEdit or onCleanup pushes one, and initDeposit depends on that.
   */
  val editSubject: BehaviorSubject<EditableDeposit> = BehaviorSubject.create()
  /**
   * Emits nothing until the first LOADED state; take(1) stops watching states after that, so later
   * failures or refreshes leave the value subscription in place.
   */
  val depositStream: Observable<Deposit> =
    depositResource.stateSubject
        .filter { it == DepositLoadState.LOADED }
        .take(1)
        .switchMap { depositResource.valueChanges }
  /**
   * Gated the same way as depositStream, but for the price.
   */
  val priceStream: Observable<DepositPrice> = priceResource.stateSubject
      .filter { it == DepositLoadState.LOADED }
      .take(1)
      .switchMap { priceResource.valueChanges }

  val creditStream: Observable<DepositCredits> = creditResource.stateSubject
      .filter { it == DepositLoadState.LOADED }
      .take(1)
      .switchMap { creditResource.valueChanges }

  // Emits true while the deposit or the price resource is in a failed loading state.
  val combinedStream: Observable<Boolean> =
    Observable.combineLatest(listOf(depositResource.stateSubject, priceResource.stateSubject)) { it }
        .map { states ->
          states.any { it == DepositLoadState.INITIAL_LOADING_FAILED || it == DepositLoadState.REFRESH_FAILED }
        }

  /**
   * Only startEdit and onCleanup set this to false, and only markInitialized sets it to true.
   */
  private var initialized = false

  init {
    // Runs after every property above is initialized, because it comes later in the file.
    depositResource.observeLoginStatus()
    priceResource.observeLoginStatus()
    creditResource.observeLoginStatus()
  }

  private fun markDepositCanceled() {
    // copy changes only the status and keeps every other field of the cached deposit.
    depositResource.value = depositResource.value.copy(status = DepositStatus.CANCELED)
  }

  fun isInitialized(): Boolean = initialized

  /**
   * Gets an editable copy of the deposit for a user to modify.
   */
  fun startEdit(clearForm: Boolean = true): Observable<EditableDeposit> {
    initialized = false

    // With clearForm false, the form starts from whatever the cache currently holds.
    editSubject.onNext(if (clearForm) EditableDeposit() else depositResource.value.toEditableDeposit())

    return editSubject
  }

  /**
   * Initializes the deposit on the backend.
   */
  fun initDeposit(): Single<Deposit> {
    // The form is read when initDeposit is called, not at subscription, and !! throws if no edit
    // was ever pushed.
    val sendDeposit = editSubject.value!!
    // Only a successful response replaces the cached deposit; errors are logged and passed on.
    return RestClient.apiClient.initDeposit(sendDeposit)
        .takeUntil(cleanupCompletable)
        .doOnSuccess { depositResource.value = it }
        .doOnError { logInitDepositError(it) }
  }

  private fun logInitDepositError(err: Throwable) {
    LogUtil.errorWithThrowable("DepositManager", "initDeposit", err)
  }

  fun markInitialized() {
    initialized = true
  }

  /**
   * Sends the current deposit's id to the backend and refreshes the cached deposit on subscription.
   */
  fun saveDeposit(): Completable {
    // The deposit id is read now, so a later change to the cache does not affect this request.
    val finishedCompletable = RestClient.apiClient.deleteDeposit(depositResource.value.deposit_id)
        .ignoreElement()

    return finishedCompletable
        .takeUntil(cleanupCompletable)
        .doOnSubscribe { onDepositSaved(it) }
  }

  private fun onDepositSaved(it: Disposable) {
    depositResource.refresh().ignoreElement()
  }

  /**
   * Pays the open invoices on the backend and refreshes the cached deposit on subscription.
   */
  fun syncDeposit(): Completable {
    val finishedCompletable = RestClient.apiClient.payInvoices()
        .ignoreElement()

    return finishedCompletable
        .takeUntil(cleanupCompletable)
        .doOnSubscribe { onDepositSynced(it) }
  }

  private fun onDepositSynced(it: Disposable) {
    depositResource.refresh().ignoreElement()
  }

  /**
   * Resets the deposit status on the backend, then marks the cached deposit as canceled.
   */
  fun cancelDeposit(): Completable {
    // Built when cancelDeposit is called. The cached deposit becomes CANCELED only after the
    // backend reset.
    val completable = RestClient.apiClient.resetDepositStatus()
        .ignoreElement()

    return completable
        .takeUntil(cleanupCompletable)
        .doOnComplete { markDepositCanceled() }
  }
  fun redeemCredits(info: DepositCreditRedemptionBody): Single<DepositCredits> {
    val redemption = RestClient.apiClient.redeemDepositCredits(info)

    // Each success is logged and then stored in creditResource; takeUntil ends the call when
    // cleanupCompletable terminates.
    return redemption.withDefaultRetryObservable()
        .doOnSuccess { credits -> logCreditRedemption(credits) }
        .takeUntil(cleanupCompletable)
        .doOnSuccess { creditResource.value = it }
  }

  private fun logCreditRedemption(credits: DepositCredits?) {
    LogUtil.debug("DepositManager", "RESPONSE: $credits")
  }

  fun resetCredits() {
    creditResource.refresh()
  }

  /*
  return whether the tenant is eligible for deposit or not
   */
  fun getEligibility(): Single<Boolean> {
    val now = System.currentTimeMillis()
    // The default of now makes a missing expiry count as expired, because the check below needs it
    // to be strictly greater than now.
    val eligibilityExpiry = PrefsManager.getLong("ELIGIBILITY_STATUS_VALID_TILL", now)
    // Example: a result saved at time T expires at T + 86,400,000 ms, so a call at T + 1 h returns
    // the stored flag and a call at T + 25 h fetches again. Both keys must exist, so the default
    // false is never returned as an answer.
    return if (eligibilityExpiry > now && PrefsManager.getPrefs().contains("IS_ELIGIBLE"))
      Single.just(PrefsManager.getBoolean("IS_ELIGIBLE", false))
    else fetchEligibility()
  }

  private fun fetchEligibility(): Single<Boolean> {
    // Only a successful check is stored; an error is logged and passed on, and the old preference
    // entries are left as they were.
    return RestClient.apiClient.checkDepositEligibility()
        .takeUntil(cleanupCompletable)
        .doOnSuccess { storeEligibilityResult(it) }
        .doOnError { logEligibilityError(it) }
  }

  private fun storeEligibilityResult(isEligible: Boolean) {
    saveEligibility(isEligible)
  }

  // Caches the eligibility result for one day.
  private fun saveEligibility(isEligible: Boolean) {
    PrefsManager.putBoolean("IS_ELIGIBLE", isEligible)
    // 24 * 3600 * 1000 is 86,400,000 ms, which fits in an Int and is added to the current time as
    // a Long.
    PrefsManager.putLong("ELIGIBILITY_STATUS_VALID_TILL", System.currentTimeMillis() + 24 * 3600 * 1000)
  }

  private fun logEligibilityError(err: Throwable) {
    LogUtil.errorWithThrowable("DepositManager", "Could not check eligibility:", err)
  }

  /**
   * Resets the deposit data on the backend, then restarts the customer session
   * and clears the cached eligibility.
   */
  fun checkEligibility(context: Context) {
    // The subscription is disposed when cleanupCompletable terminates. On success the session is
    // restarted and the eligibility cache is dropped; on failure only a log entry is written.
    RestClient.apiClient.resetDepositData()
        .`as`(AutoDispose.autoDisposable(cleanupCompletable))
        .subscribe({ clearEligibilityPrefs(context, it) }, { logResetDepositError(it) })
  }

  private fun clearEligibilityPrefs(context: Context, unit: Unit) {
    CustomerSessionManager.endSession()
    CustomerSessionManager.startSession(context)
    // Removing both keys makes the next getEligibility call fetch again.
    PrefsManager.remove("IS_ELIGIBLE")
    PrefsManager.remove("ELIGIBILITY_STATUS_VALID_TILL")
    ProfileManager.setStatus(YesNoUnknown.UNKNOWN)
    depositResource.refresh()
  }

  private fun logResetDepositError(err: Throwable) {
    LogUtil.errorWithThrowable("DepositManager", "resetDepositAndRelatedData error", err)
  }

  fun resetDeposit() {
    depositResource.refresh()
  }

  fun resetPrice() {
    priceResource.refresh()
  }

  override fun onCleanup(): Completable {
    // Every resource, both eligibility keys and the edit state are reset here, and the returned
    // Completable has already completed.
    depositResource.onLoggedOut()
    priceResource.onLoggedOut()
    creditResource.onLoggedOut()

    PrefsManager.remove("IS_ELIGIBLE")
    PrefsManager.remove("ELIGIBILITY_STATUS_VALID_TILL")

    initialized = false
    // A blank edit is pushed so that editSubject still holds a value and initDeposit's !! does not
    // throw.
    editSubject.onNext(EditableDeposit())

    return Completable.complete()
  }
}
