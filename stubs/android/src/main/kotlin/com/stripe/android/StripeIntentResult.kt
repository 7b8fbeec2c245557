// Stand-in for Stripe's StripeIntentResult and SetupIntentResult (stripe-android), which can't be
// had here.
package com.stripe.android

import com.stripe.android.model.SetupIntent

/** The end of a confirmation: the intent and an Outcome constant. */
abstract class StripeIntentResult<T>(val intent: T, val outcome: Int) {
    @Retention(AnnotationRetention.SOURCE)
    annotation class Outcome {
        companion object {
            const val UNKNOWN = 0
            const val SUCCEEDED = 1
            const val FAILED = 2
            const val CANCELED = 3
            const val TIMEDOUT = 4
        }
    }
}

class SetupIntentResult(intent: SetupIntent, outcome: Int) :
    StripeIntentResult<SetupIntent>(intent, outcome)
