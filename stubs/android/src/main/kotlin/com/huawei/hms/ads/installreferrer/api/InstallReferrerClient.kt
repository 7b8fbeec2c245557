// Stand-in for Huawei's AppGallery install-referrer client, which can't be had here and which the
// served Branch library calls. There is no AppGallery on this device: a connection attempt is
// answered as "service unavailable", so Branch goes on without a Huawei referrer.
package com.huawei.hms.ads.installreferrer.api

import android.content.Context

abstract class InstallReferrerClient {
    abstract fun startConnection(listener: InstallReferrerStateListener)
    abstract fun endConnection()
    abstract fun getInstallReferrer(): ReferrerDetails

    class Builder(private val context: Context) {
        fun build(): InstallReferrerClient = Unavailable()
    }

    private class Unavailable : InstallReferrerClient() {
        override fun startConnection(listener: InstallReferrerStateListener) =
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE)

        override fun endConnection() {}

        override fun getInstallReferrer(): ReferrerDetails =
            throw IllegalStateException("No AppGallery on this device")
    }

    object InstallReferrerResponse {
        const val SERVICE_UNAVAILABLE = 1
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(
    private val referrer: String,
    private val clickSeconds: Long,
    private val installSeconds: Long
) {
    fun getInstallReferrer() = referrer
    fun getReferrerClickTimestampSeconds() = clickSeconds
    fun getInstallBeginTimestampSeconds() = installSeconds
}
