// Stand-in for Branch's link SDK (io.branch.sdk.android), a link service that can't be reached
// here. A session opened with a link answers, as Branch's service would for one of its own links,
// with the link's query parameters as the referring parameters, and "~referring_link", the link.
package io.branch.referral

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class Branch private constructor() {
    /** The parameters of the latest session; empty before any link. */
    var latestReferringParams = JSONObject()
        private set

    /** The parameters of the first link this install was opened with. */
    var firstReferringParams = JSONObject()
        private set

    fun interface BranchReferralInitListener {
        fun onInitFinished(referringParams: JSONObject?, error: BranchError?)
    }

    class InitSessionBuilder internal constructor(private val activity: Activity) {
        private var data: Uri? = null
        private var callback: BranchReferralInitListener? = null

        fun withData(uri: Uri?) = apply { data = uri }

        fun withCallback(listener: BranchReferralInitListener) = apply { callback = listener }

        fun init() {
            val link = data ?: activity.intent?.data
            val params = JSONObject()
            if (link != null) {
                for (name in link.queryParameterNames) params.put(name, link.getQueryParameter(name))
                params.put("~referring_link", link.toString())
                if (instance.firstReferringParams.length() == 0) instance.firstReferringParams = params
            }
            instance.latestReferringParams = params
            // The answer comes later, as from the service.
            Handler(Looper.getMainLooper()).post { callback?.onInitFinished(params, null) }
        }

        fun reInit() = init()
    }

    companion object {
        private val instance = Branch()

        @JvmStatic
        fun getAutoInstance(context: Context): Branch = instance

        @JvmStatic
        fun getInstance(): Branch = instance

        @JvmStatic
        fun getInstance(context: Context): Branch = instance

        @JvmStatic
        fun sessionBuilder(activity: Activity) = InitSessionBuilder(activity)
    }
}

class BranchError(val message: String, val errorCode: Int) {
    override fun toString() = message
}
