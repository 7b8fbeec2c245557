package app.crashreport

import android.util.Log
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import app.session.y_2
import r6.a_2
import r6.b_2
import r6.f_2
import z3.l_2
import z3.m_2
import z3.p_2

/**
 * Default [Thread.UncaughtExceptionHandler] that stores a crash report before passing the
 * exception on to the previously installed handler.
 */
class CrashHandler private constructor(private val defaultHandler: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {

    /**
     * Only exceptions accepted by f_2.f are stored; every other exception goes straight to the
     * previous handler.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        if (f_2.f(e)) {
            a_2.b(e)
            b_2.a_2.b(e, b_2.c_2.CrashReport).g()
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
            if (l_2.j()) {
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
            if (y_2.T()) {
                return;
            }
            val reportFiles = f_2.j()
            val reports = reportFiles.map {
                b_2.a_2.d(it)
            }.filter {
                it.f()
            }.sortedWith(ReportTimeComparator)
            val reportData = JSONArray()
            // Sorting happens first, so the five sent are the first five in ReportTimeComparator
            // order.
            for (i in 0 until min(reports.size, 5)) { // Send at most five reports
                reportData.put(reports[i])
            }
            f_2.l("crash_reports", reportData, object : m_2.b_2 {
                override fun b(response: p_2) {
                    try {
                        // a() is called on the reports only when b() is null and the body reports
                        // success; a JSONException skips it.
                        if (response.b() == null) {
                            response.d()?.let {
                                if (it.getBoolean("success")) {
                                    for (report in reports) {
                                        report.a()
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

    private object ReportTimeComparator : Comparator<b_2> {
        override fun compare(b1: b_2?, b2: b_2?): Int {
            // A null argument throws NullPointerException.
            return b1!!.b(b2!!)
        }
    }
}
