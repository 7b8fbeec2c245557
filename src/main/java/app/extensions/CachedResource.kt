/*
 * Holds one value fetched by a subclass-supplied Single, publishing the value through valueChanges
 * and its load phase through stateSubject, both relays that replay their latest item to new
 * subscribers. refresh starts at most one request at a time and shares a cached Single between
 * callers under lock. When that request completes it writes the value and sets initialLoadDone,
 * which decides whether later states read as initial or refresh states. observeLoginStatus ties
 * the cache to LoginManager's login stream, calling refresh on login and onLoggedOut on logout,
 * which resets state and value to default.
 */
package app.extensions

import com.dravafen.igglo.internals.DepositLoadState
import com.dravafen.igglo.util.LogUtil
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

abstract class CachedResource<T : Any>(private val default: T,
                                       private val requiresLogin: Boolean = true) {
  abstract val name: String

  abstract fun createRequest(): Single<T>

  private val loginSubscription = CompositeDisposable()
  private val refreshSubscriptions = CompositeDisposable()

  /**
   * Non-null only while a request is running; refresh hands it to repeat callers, and doFinally or
   * invalidate clears it.
   */
  private var inFlightRequest: Single<T>? = null

  val stateSubject: BehaviorRelay<DepositLoadState> =
      BehaviorRelay.createDefault(DepositLoadState.NOT_LOADED)
  val valueChanges: BehaviorRelay<T> = BehaviorRelay.createDefault(default)

  var value: T
    get() = valueChanges.value!!
    set(value) {
      valueChanges.accept(value)
    }

  /**
   * False until the first successful load; it chooses INITIAL_* versus REFRESH* states, and only
   * onLoggedOut sets it back to false.
   */
  private val initialLoadDone = BehaviorRelay.createDefault(false)
  private val lock = Any()
  private val logTag = "CachedResource"

  /**
   * Drops login and refresh subscriptions and resets the value, but leaves stateSubject and
   * initialLoadDone as they were.
   */
  fun dispose() {
    loginSubscription.clear()
    refreshSubscriptions.clear()
    value = default
  }

  fun refresh(): Single<T> {
    synchronized(lock) {
      return when {
        // When logged out and login is needed, no request is made.
        requiresLogin && !LoginManager.hasUserToken() -> {
          LogUtil.debug(logTag, "$name refresh - not logged in")
          // Never emits while logged out
          return Single.never()
        }
        inFlightRequest == null -> {
          LogUtil.debug(logTag, "$name refresh - new network call")
          // One shared request; cleared again once it terminates
          lateinit var request: Single<T>
          request = createRequest()
              .doOnSubscribe {
                stateSubject.accept(if (initialLoadDone.value!!) DepositLoadState.REFRESHING else DepositLoadState.INITIAL_LOADING)
              }
              .doFinally {
                synchronized(lock) {
                  // The identity check keeps an older request that finishes late from clearing a
                  // newer one started after invalidate.
                  if (inFlightRequest === request) {
                    inFlightRequest = null
                  }
                }
              }
              .cache()
          // Assigned while still holding the lock, so concurrent callers get this same request, and
          // before subscribing, so that a request which ends at once still clears it in doFinally.
          inFlightRequest = request
          // This internal subscription runs the request even if the caller never subscribes, while
          // callers share the same cached result.
          refreshSubscriptions.add(request.subscribe({ result ->
            if (!requiresLogin || LoginManager.hasUserToken()) {
              // Only update result if currently logged in (or we don't need to be)
              value = result
            }
            initialLoadDone.accept(true)
            stateSubject.accept(DepositLoadState.LOADED)
          }, { error ->
            LogUtil.errorWithThrowable(logTag, "Failed to fetch $name", error)
            stateSubject.accept(if (initialLoadDone.value!!) DepositLoadState.REFRESH_FAILED else DepositLoadState.INITIAL_LOADING_FAILED)
          }))
          return request
        }
        else -> {
          LogUtil.debug(logTag, "$name refresh - already ongoing")
          return inFlightRequest!!
        }
      }
    }
  }

  /**
   * Disposing refreshSubscriptions cancels the running request's internal subscription. State then
   * falls back to LOADED if a value was loaded before, else NOT_LOADED.
   */
  fun invalidate() {
    refreshSubscriptions.clear()
    synchronized(lock) {
      inFlightRequest = null
    }
    stateSubject.accept(if (initialLoadDone.value!!) DepositLoadState.LOADED else DepositLoadState.NOT_LOADED)
  }

  fun onLoggedOut() {
    invalidate()
    initialLoadDone.accept(false)
    // Resources that don't need login report NOT_LOADED instead of LOGIN_REQUIRED.
    stateSubject.accept(if (requiresLogin) DepositLoadState.LOGIN_REQUIRED else DepositLoadState.NOT_LOADED)
    value = default
  }

  /**
   * Does nothing when login isn't required; each call adds another login subscription.
   */
  fun observeLoginStatus() {
    if (requiresLogin) {
      loginSubscription.add(LoginManager.loggedInObservable.subscribe({ loggedIn ->
        if (loggedIn) {
          refresh()
        } else {
          onLoggedOut()
        }
      }, { error ->
        LogUtil.errorWithThrowable(logTag, "loginStatus onError", error)
      }))
    }
  }

}
