/*
 * Supplies Stripe with ephemeral keys fetched from the app's API for the requested Stripe API
 * version, and passes the result to the listener Stripe provides.
 */
package app.stripe

import android.annotation.SuppressLint
import app.extensions.RestClient
import com.dravafen.igglo.util.LogUtil
import com.stripe.android.EphemeralKeyProvider
import com.stripe.android.EphemeralKeyUpdateListener
import java.net.HttpURLConnection

class IggloEphemeralKeyProvider : EphemeralKeyProvider {

    /**
     * CheckResult is suppressed because the returned Disposable is discarded, so the request runs
     * until it succeeds or fails.
     */
    @SuppressLint("CheckResult")
    override fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener) {
        // On failure the error is logged and reported to the listener.
        RestClient.apiClient.getStripeEphemeralKey(apiVersion)
            .subscribe(
                    { key -> keyUpdateListener.onKeyUpdate(key) },
                    { throwable ->
                        logEphemeralKeyError(throwable)
                        // Every failure, network or otherwise, is reported as HTTP 500, with the
                        // throwable's message or, when that is null, its toString.
                        keyUpdateListener.onKeyUpdateFailure(
                                HttpURLConnection.HTTP_INTERNAL_ERROR,
                                throwable.message ?: throwable.toString()
                        )
                    }
            )
    }

    companion object {
        private const val TAG = "IggloEphemeralKeyProvider"

        private fun logEphemeralKeyError(throwable: Throwable) {
            LogUtil.errorWithThrowable(TAG, "getStripeEphemeralKey", throwable)
        }
    }

}
