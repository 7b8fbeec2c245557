package com.dravafen.igglo

import com.squareup.moshi.Moshi
import stubs.server.IggloServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

/**
 * Another client of the server stand-in, beside the app (a landlord on their own device): it logs
 * in with an email account, such as an apartment owner's of the data set, and talks to the API as
 * the app does.
 */
class OtherClient(email: String, password: String) {
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val base = "http://127.0.0.1:${System.getProperty("igglo.server.port", "${IggloServer.DEFAULT_PORT}")}/api/"

    private val token = call("POST", "users/login",
        mapOf("email" to email, "federation_type" to "EMAIL", "federation_data" to mapOf("password" to password)), null) as String

    /** Sends a message to a user, in a new thread or in the thread given. */
    fun message(toUserId: String, text: String, threadId: String = UUID.randomUUID().toString()) {
        call("POST", "messages", mapOf("to_user_id" to toUserId, "message" to text, "message_thread_id" to threadId), token)
    }

    /** The texts of the messages of each of this user's threads. */
    @Suppress("UNCHECKED_CAST")
    fun threads(): List<List<String>> = (call("GET", "messages/threads", null, token) as List<Map<String, Any?>>).map { thread ->
        (call("GET", "messages/threads/${thread["message_thread_id"]}", null, token) as List<Map<String, Any?>>).map { it["message"] as String }
    }

    private fun call(method: String, path: String, body: Any?, auth: String?): Any? {
        val request = HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", "application/json")
            .header("Igglo-Protocol-Version", IggloServer.PROTOCOL_VERSION)
            .apply { if (auth != null) header("Authorization", "JWT $auth") }
            .method(method, HttpRequest.BodyPublishers.ofString(json.toJson(body)))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        check(response.statusCode() < 300) { "$method $path: ${response.statusCode()} ${response.body()}" }
        return response.body().takeIf { it.isNotEmpty() }?.let { json.fromJson(it) }
    }
}
