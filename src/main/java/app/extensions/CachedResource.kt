package app.extensions

import com.dravafen.igglo.internals.ResourceState
import com.dravafen.igglo.util.LogUtil
import me.a0_2

/**
 * value starts at default and returns to it on logout or dispose. When requiresLogin is true,
 * refresh does nothing without a user token.
 */
abstract class CachedResource<T : Any>(private val default: T,
                                       private val requiresLogin: Boolean = true) {
  abstract val name: String

  abstract fun createRequest(): a0_2<T>

  private val loginSubscription = qe.b_2()
  private val refreshSubscriptions = qe.b_2()

  private var inFlightRequest: a0_2<T>? = null

  val stateSubject: zc.b_2<ResourceState> =
      zc.b_2.N0(ResourceState.NOT_LOADED)
  val valueChanges: zc.b_2<T> = zc.b_2.N0(default)

  var value: T
    get() = valueChanges.O0()!!
    set(value) {
      valueChanges.c(value)
    }

  private val initialLoadDone = zc.b_2.N0(false)
  private val lock = Any()
  private val logTag = "CachedResource"

  /**
   * Leaves stateSubject untouched. Only the subscriptions and value are reset.
   */
  fun dispose() {
    loginSubscription.e()
    refreshSubscriptions.e()
    value = default
  }

  fun refresh(): a0_2<T> {
    synchronized(lock) {
      return when {
        requiresLogin && !LoginManager.hasUserToken() -> {
          LogUtil.debug(logTag, "$name refresh - not logged in")
          // Never emits while logged out
          return a0_2.D()
        }
        inFlightRequest == null -> {
          LogUtil.debug(logTag, "$name refresh - new network call")
          // One shared request; cleared again once it terminates
          val request = createRequest()
              .r {
                // REFRESHING is only reported once a load has succeeded. Before that,
                // INITIAL_LOADING is reported.
                stateSubject.c(if (initialLoadDone.O0()!!) ResourceState.REFRESHING else ResourceState.INITIAL_LOADING)
              }
              .p {
                inFlightRequest = null
              }
              .j()
          refreshSubscriptions.a(request.d({ result ->
            if (!requiresLogin || LoginManager.hasUserToken()) {
              // Only update result if currently logged in (or we don't need to be)
              value = result
            }
            // initialLoadDone is set only on success, so failures before the first success report
            // INITIAL_LOADING_FAILED.
            initialLoadDone.c(true)
            stateSubject.c(ResourceState.LOADED)
          }, { error ->
            LogUtil.errorWithThrowable(logTag, "Failed to fetch $name", error)
            stateSubject.c(if (initialLoadDone.O0()!!) ResourceState.REFRESH_FAILED else ResourceState.INITIAL_LOADING_FAILED)
          }))
          // Assigned while still holding the lock, so concurrent callers get this same request.
          inFlightRequest = request
          return request
        }
        else -> {
          LogUtil.debug(logTag, "$name refresh - already ongoing")
          return inFlightRequest!!
        }
      }
    }
  }

  fun invalidate() {
    refreshSubscriptions.e()
    synchronized(lock) {
      inFlightRequest = null
    }
    // Falls back to LOADED or NOT_LOADED, depending on whether any load has succeeded.
    stateSubject.c(if (initialLoadDone.O0()!!) ResourceState.LOADED else ResourceState.NOT_LOADED)
  }

  fun onLoggedOut() {
    // Runs first because invalidate still reads initialLoadDone before it is reset. Its state is
    // then replaced below.
    invalidate()
    initialLoadDone.c(false)
    stateSubject.c(if (requiresLogin) ResourceState.LOGIN_REQUIRED else ResourceState.NOT_LOADED)
    value = default
  }

  fun observeLoginStatus() {
    if (requiresLogin) {
      loginSubscription.a(LoginManager.loggedInObservable.d({ loggedIn ->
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
