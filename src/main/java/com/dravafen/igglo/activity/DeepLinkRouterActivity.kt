/*
 * Routes incoming VIEW intents that carry a URI, with no UI of its own, and always finishes
 * itself. In onStart, links that isIgglooLink accepts go through a Branch session callback. All
 * other links go straight to DeepLinkHelper.handleUri. Any link that is not handled opens
 * MainActivity instead. onNewIntent re-initialises the Branch session before it handles the new
 * URI.
 */
package com.dravafen.igglo.activity

import android.app.Activity
import android.content.Intent
import com.dravafen.igglo.util.LogUtil
import app.extensions.DeepLinkHelper
import io.branch.referral.Branch

class DeepLinkRouterActivity : Activity() {

    private val logTag = DeepLinkRouterActivity::class.java.simpleName

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LogUtil.debug(logTag, "onNewIntent ${intent.data}")
        // Re-initialises Branch before the new link is handled. The result is only logged and does
        // not affect routing.
        initSession()
        if (Intent.ACTION_VIEW == intent.action && intent.data != null) {
            intent.data?.let { DeepLinkHelper.handleUri(this, it, false, true) }
        }
        finish()
    }

    override fun onStart() {
        super.onStart()
        val intentData = intent.data
        if (Intent.ACTION_VIEW == intent.action && intentData != null) {
            LogUtil.debug(logTag,"intent = ${intent.action} $intentData")

            if (DeepLinkHelper.isIgglooLink(intentData)) {
                DeepLinkHelper.initBranchSession(this, intentData) {
                    // A true result means the link was handled, so the router just closes.
                    // Otherwise it falls back to the main screen.
                    if (it) {
                        finish()
                    } else {
                        openMainActivity()
                    }
                }
            } else {
                LogUtil.debug(logTag, "direct link $intentData")
                if (DeepLinkHelper.handleUri(this, intentData, false, true)) {
                    finish()
                } else {
                    openMainActivity()
                }
            }
        }
        else {
            // Intents without an ACTION_VIEW action or without data have nothing to route.
            LogUtil.debug(logTag,"null or not view $intentData")
            finish()
        }

    }

    private fun initSession() {
        Branch.sessionBuilder(this)
                .withCallback { referringParams, error ->
                    if (error != null) {
                        LogUtil.error(logTag, "branch reInit session error: $error")
                    } else {
                        LogUtil.debug(logTag, "branch reInit session referringParams: $referringParams")
                    }
                }
                .reInit()
    }

    private fun openMainActivity() {
        LogUtil.warning(logTag,"Unhandled link from intent: ${intent.data}")

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // CLEAR_TOP brings an existing MainActivity to the front and removes any activities above
        // it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        startActivity(intent)
        finish()
    }
}
