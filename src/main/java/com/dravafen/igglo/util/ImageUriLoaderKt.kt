package com.dravafen.igglo.util

import android.net.Uri
import java.io.File
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Only the scheme and host form the base URL, and the full uri string goes to fetchResource. A new
 * Retrofit instance is built on every call.
 */
fun loadRemoteBytes(uri: Uri): me.a0_2<ByteArray> {
    val api = Retrofit.Builder()
        .baseUrl("${uri.scheme}://${uri.host}/")
        .build()
        .create(RemoteApi::class.java)
    return me.a0_2.n<ByteArray> { emitter ->
        enqueueRemoteCall(api, uri, emitter)
    }.J(nf.a_2.b())
}

private fun enqueueRemoteCall(
    remoteApi: RemoteApi,
    uri: Uri,
    emitter: me.c0_2<ByteArray>
) {
    val call = remoteApi.fetchResource(uri.toString())
    // The cancel hook is registered before the call is queued.
    emitter.e { call.cancel() }
    if (!call.h() && !call.x()) {
        call.q(object : ll.b_2<ah.g0_2> {
            override fun a(call: ll.a_2<ah.g0_2>, response: Response<ah.g0_2>) {
                if (call.h()) return
                try {
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A null body, or one whose c() is not above zero, fails with
                        // ServerDidNotReturnAnyData and emits no bytes.
                        if (body != null && body.c() > 0L) {
                            emitter.c(body.a())
                        } else {
                            emitter.a(
                                ServerDidNotReturnAnyData(
                                    uri,
                                    response.b()
                                )
                            )
                        }
                    } else {
                        emitter.a(HttpException(response))
                    }
                } catch (throwable: Throwable) {
                    emitter.a(throwable)
                }
            }

            override fun b(call: ll.a_2<ah.g0_2>, throwable: Throwable) {
                if (call.h()) return
                emitter.a(throwable)
            }
        })
    }
}

/**
 * Only the exact scheme "file" reads from disk. Every other scheme, including null, goes through
 * Retrofit.
 */
fun loadBytes(uri: Uri): me.a0_2<ByteArray> = when (uri.scheme == "file") {
    true -> loadLocalBytes(uri)
    false -> loadRemoteBytes(uri)
}

fun loadLocalBytes(uri: Uri): me.a0_2<ByteArray> = me.a0_2.o<ByteArray> {
    me.a0_2.B(File(uri.pathOrThrow).readBytes())
}.J(nf.a_2.b())
