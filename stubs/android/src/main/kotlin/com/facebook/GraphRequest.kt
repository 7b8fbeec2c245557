// Stand-in for the Facebook SDK's GraphRequest, GraphResponse and FacebookRequestError
// (facebook-android-sdk), which can't be had here.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * A Graph API request. The Graph API can't be reached here: executeAsync answers, on the main
 * thread, the "me" request of the signed-in user from the current Profile (id, name, picture), and
 * any other with an error response.
 */
class GraphRequest private constructor(
    val accessToken: AccessToken?,
    val graphPath: String,
    private val callback: GraphJSONObjectCallback?
) {
    var parameters: Bundle = Bundle()

    private var plainCallback: Callback? = null

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    fun interface Callback {
        fun onCompleted(response: GraphResponse)
    }

    fun executeAsync() {
        val me = Profile.getCurrentProfile()?.takeIf { graphPath == "me" && accessToken != null && it.id == accessToken.userId }
        val response = if (me != null) GraphResponse(this, JSONObject().apply {
            put("id", me.id)
            me.name?.let { put("name", it) }
            me.pictureUri?.let { put("picture", JSONObject().put("data", JSONObject().put("url", it.toString()))) }
        }, null) else GraphResponse(
            this, null,
            FacebookRequestError(FacebookRequestError.NETWORK_ERROR_CODE, "The Graph API ($graphPath) is not reachable")
        )
        Handler(Looper.getMainLooper()).post {
            callback?.onCompleted(response.jsonObject, response)
            plainCallback?.onCompleted(response)
        }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, "me", callback)

        /** A POST of JSON data to a Graph path, answered to the callback. */
        internal fun newPostRequest(graphPath: String, data: JSONObject, callback: Callback?): GraphRequest =
            GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, null).also {
                it.plainCallback = callback
                it.parameters.putString("data", data.toString())
            }
    }
}

class GraphResponse internal constructor(
    val request: GraphRequest,
    val jsonObject: JSONObject?,
    val error: FacebookRequestError?
)

class FacebookRequestError internal constructor(val errorCode: Int, val errorMessage: String?) {
    override fun toString(): String = "{FacebookRequestError: errorCode: $errorCode, errorMessage: $errorMessage}"

    internal companion object {
        const val NETWORK_ERROR_CODE = -1
    }
}
