/*
 * Logs a one-line summary of each outgoing request and of its response status as debug messages
 * under the "RestAPI" tag. If proceeding with the request throws, a warning is logged and the same
 * exception is rethrown, so callers further up the chain still receive it.
 */
package app.extensions

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import com.dravafen.igglo.util.LogUtil

/** An OkHttp Interceptor which performs HTTP logging. */
internal class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val requestBody = request.body
        val connection = chain.connection()
        // Application interceptors get no connection, so the logged protocol falls back to
        // HTTP_1_1 in that case.
        val protocol = connection?.protocol() ?: Protocol.HTTP_1_1
        var requestStartMessage = """--> ${request.method} ${request.url} ${protocol.name}"""

        if (requestBody != null) {
            // The length is logged as reported by the body, which can be -1 when it is unknown.
            requestStartMessage += """ ${requestBody.contentLength()} byte body"""
        }
        LogUtil.debug("RestAPI", requestStartMessage)

        val response: Response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            LogUtil.warningWithThrowable("RestAPI", "<-- HTTP failed", e)
            throw e
        }

        val responseStartMessage = """<-- ${response.code} ${response.message}"""

        LogUtil.debug("RestAPI", responseStartMessage)

        return response
    }
}
