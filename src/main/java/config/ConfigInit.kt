package config

import android.content.Context
import io.branch.referral.Branch

/**
 * Creates the Branch instance from the key in the manifest, so that deep-link and referral
 * lookups (Branch.getInstance()) have one to work with.
 */
object ConfigInit {
    fun init(context: Context) {
        Branch.getAutoInstance(context)
    }
}
