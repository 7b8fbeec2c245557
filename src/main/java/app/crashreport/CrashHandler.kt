package app.crashreport

import android.util.Log
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility

/**
 * Default [Thread.UncaughtExceptionHandler] that stores a crash report before passing the
 * exception on to the previously installed handler.
 */
class CrashHandler private constructor(private val defaultHandler: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {

    /**
     * Only exceptions accepted by InstrumentUtility.isSDKRelatedException are stored; every other exception goes straight to the
     * previous handler.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        if (InstrumentUtility.isSDKRelatedException(e)) {
            ExceptionAnalyzer.execute(e)
            InstrumentData.Builder.build(e, InstrumentData.Type.CrashReport).save()
        }
        // The previously installed handler always receives the exception too, after any report is
        // stored; it is null when none was installed.
        defaultHandler?.uncaughtException(t, e)
    }

    companion object {
        private val TAG = CrashHandler::class.java.canonicalName
        private var instance: CrashHandler? = null

        @Synchronized
        fun enable() {
            // The upload runs before the duplicate check, so a repeated enable() still attempts an
            // upload.
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                uploadReports()
            }
            if (instance != null) {
                Log.w(TAG, "Already enabled!")
                return
            }
            // The existing handler is captured before being replaced so this handler can chain to
            // it.
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            instance = CrashHandler(defaultHandler)
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun uploadReports() {
            if (Utility.isDataProcessingRestricted()) {
                return;
            }
            val reportFiles = InstrumentUtility.listExceptionReportFiles()
            val reports = reportFiles.map {
                InstrumentData.Builder.load(it)
            }.filter {
                it.isValid
            }.sortedWith(ReportTimeComparator)
            val reportData = JSONArray()
            // Sorting happens first, so the five sent are the first five in ReportTimeComparator
            // order.
            for (i in 0 until min(reports.size, 5)) { // Send at most five reports
                reportData.put(reports[i])
            }
            InstrumentUtility.sendReports("crash_reports", reportData, object : GraphRequest.Callback {
                override fun onCompleted(response: GraphResponse) {
                    try {
                        // clear() is called on the reports only when there is no error and the body
                        // reports success; a JSONException skips it.
                        if (response.error == null) {
                            response.jsonObject?.let {
                                if (it.getBoolean("success")) {
                                    for (report in reports) {
                                        report.clear()
                                    }
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        // The reports are kept when the response cannot be read
                    }
                }
            })
        }
    }

    private object ReportTimeComparator : Comparator<InstrumentData> {
        override fun compare(b1: InstrumentData?, b2: InstrumentData?): Int {
            // A null argument throws NullPointerException.
            return b1!!.compareTo(b2!!)
        }
    }
}
