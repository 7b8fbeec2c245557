package com.dravafen.igglo.internals

/**
 * The load state of a CachedResource; the same constants as DepositLoadState, under the name the
 * resources use.
 */
typealias ResourceState = DepositLoadState
