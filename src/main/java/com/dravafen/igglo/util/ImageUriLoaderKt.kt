/*
 * Loads the bytes behind a Uri as an RxJava Single, reading from disk for the file scheme and over
 * HTTP through Retrofit otherwise. loadBytes chooses the path. The remote path builds a Retrofit
 * instance per call and enqueues the request when subscribed. Disposing the Single cancels the
 * request, and callbacks arriving after cancellation emit nothing.
 */
package com.dravafen.igglo.util

import android.net.Uri
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import java.io.File
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

fun loadRemoteBytes(uri: Uri): Single<ByteArray> {
    // The base URL keeps only scheme and host; the full URI string goes to fetchResource.
    val api = Retrofit.Builder()
        .baseUrl("${uri.scheme}://${uri.host}/")
        .build()
        .create(RemoteApi::class.java)
    // Each subscription enqueues a fresh request.
    return Single.create<ByteArray> { emitter ->
        enqueueRemoteCall(api, uri, emitter)
    }.subscribeOn(Schedulers.io())
}

private fun enqueueRemoteCall(
    remoteApi: RemoteApi,
    uri: Uri,
    emitter: SingleEmitter<ByteArray>
) {
    val call = remoteApi.fetchResource(uri.toString())
    // Disposing the subscription cancels the in-flight call.
    emitter.setCancellable { call.cancel() }
    if (!call.isCanceled && !call.isExecuted) {
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (call.isCanceled) return
                try {
                    if (response.isSuccessful) {
                        val body = response.body()
                        val bytes = body?.bytes()
                        // A null body, or one that yields no bytes when read, fails with
                        // ServerDidNotReturnAnyData and emits no bytes.
                        if (bytes != null && bytes.isNotEmpty()) {
                            emitter.onSuccess(bytes)
                        } else {
                            emitter.onError(
                                ServerDidNotReturnAnyData(
                                    uri,
                                    response.code()
                                )
                            )
                        }
                    } else {
                        // Non-2xx responses fail with HttpException.
                        emitter.onError(HttpException(response))
                    }
                } catch (throwable: Throwable) {
                    // Reading the body can throw, and any such error is routed to onError.
                    emitter.onError(throwable)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, throwable: Throwable) {
                if (call.isCanceled) return
                emitter.onError(throwable)
            }
        })
    }
}

/**
 * Only the exact "file" scheme reads locally; any other scheme, including a null one, goes remote.
 */
fun loadBytes(uri: Uri): Single<ByteArray> = when (uri.scheme == "file") {
    true -> loadLocalBytes(uri)
    false -> loadRemoteBytes(uri)
}

/**
 * Deferred so the file read happens at subscription on the io scheduler, and read errors arrive
 * through onError.
 */
fun loadLocalBytes(uri: Uri): Single<ByteArray> = Single.defer<ByteArray> {
    Single.just(File(uri.getPathOrThrow()).readBytes())
}.subscribeOn(Schedulers.io())
