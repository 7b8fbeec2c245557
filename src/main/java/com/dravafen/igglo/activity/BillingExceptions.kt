/*
 * Treats a Throwable as a billing error only for three BillingException subtypes: billing
 * unavailable, feature not supported, and service unavailable.
 */
package com.dravafen.igglo.activity

import com.gen.rxbilling.exception.BillingException

fun Throwable.isBillingError(): Boolean {
  return isBillingExceptionType(this)
}

private fun isBillingExceptionType(e: Throwable): Boolean {
  return when (e) {
    is BillingException.BillingUnavailableException,
    is BillingException.FeatureNotSupportedException,
    is BillingException.ServiceUnavailableException -> true

    else -> false
  }
}
