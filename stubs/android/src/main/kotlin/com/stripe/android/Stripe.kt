// Stand-in for Stripe's Stripe client (stripe-android), which can't be had here.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.ConfirmSetupIntentParams
import com.stripe.android.model.SetupIntent

/**
 * Confirms setup intents. There is no payment service here, so a confirmation does not succeed:
 * its result (outcome FAILED, unless a test sets [setupOutcome]) comes back to the activity's
 * onActivityResult, as the real flow does, for onSetupResult to read.
 */
class Stripe(context: Context, private val publishableKey: String) {
    private val handler = Handler(Looper.getMainLooper())

    fun confirmSetupIntent(activity: Activity, confirmSetupIntentParams: ConfirmSetupIntentParams) {
        val result = Intent()
            .putExtra(EXTRA_CLIENT_SECRET, confirmSetupIntentParams.clientSecret)
            .putExtra(EXTRA_PAYMENT_METHOD_ID, confirmSetupIntentParams.paymentMethodId)
            .putExtra(EXTRA_OUTCOME, setupOutcome)
        handler.post {
            if (!activity.isFinishing) deliverResult(activity, SETUP_REQUEST_CODE, Activity.RESULT_OK, result)
        }
    }

    /** True when the result is a setup confirmation's; the callback then gets it. */
    fun onSetupResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<SetupIntentResult>): Boolean {
        if (requestCode != SETUP_REQUEST_CODE || data == null || !data.hasExtra(EXTRA_OUTCOME)) return false
        val outcome = data.getIntExtra(EXTRA_OUTCOME, StripeIntentResult.Outcome.UNKNOWN)
        val intent = SetupIntent(
            data.getStringExtra(EXTRA_CLIENT_SECRET),
            data.getStringExtra(EXTRA_PAYMENT_METHOD_ID),
            if (outcome == StripeIntentResult.Outcome.SUCCEEDED) SetupIntent.Status.Succeeded
            else SetupIntent.Status.RequiresPaymentMethod
        )
        callback.onSuccess(SetupIntentResult(intent, outcome))
        return true
    }

    private fun deliverResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent) {
        // onActivityResult is protected; calling it through reflection reaches the activity's own
        // override, as a result from a started screen would.
        Activity::class.java
            .getDeclaredMethod("onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(activity, requestCode, resultCode, data)
    }

    companion object {
        /** The outcome of every setup confirmation: unpaid; only a test's own call changes it. */
        @JvmStatic
        var setupOutcome = StripeIntentResult.Outcome.FAILED

        const val SETUP_REQUEST_CODE = 50001
        private const val EXTRA_CLIENT_SECRET = "com.stripe.android.client_secret"
        private const val EXTRA_PAYMENT_METHOD_ID = "com.stripe.android.payment_method_id"
        private const val EXTRA_OUTCOME = "com.stripe.android.outcome"
    }
}
