/*
 * Load states of a cached resource, from login required through a failed refresh.
 */
package com.dravafen.igglo.internals

enum class DepositLoadState {
  LOGIN_REQUIRED, NOT_LOADED, INITIAL_LOADING, INITIAL_LOADING_FAILED, LOADED, REFRESHING,
  REFRESH_FAILED
}
