package http

import android.content.Context

/**
 * Network settings for the app's HTTP clients. RestClient reads the timeout when it builds its
 * OkHttp clients, so it must be set before RestClient.initialize.
 */
object HttpConfig {
    private const val DEFAULT_TIMEOUT_MILLIS = 10_000L

    var timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS
        private set

    fun init(context: Context) {
        timeoutMillis = DEFAULT_TIMEOUT_MILLIS
    }

    fun setTimeout(millis: Long) {
        timeoutMillis = millis
    }
}
