/*
 * Holds session JSON objects in a concurrent map keyed by access token; this object has no removal
 * path.
 */
package app.session

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

object TokenCache {
    private val cache = ConcurrentHashMap<String, JSONObject>()

    @JvmStatic
    fun getSession(accessToken: String): JSONObject? = cache[accessToken]

    @JvmStatic
    fun putSession(key: String, value: JSONObject) {
        cache[key] = value
    }
}
