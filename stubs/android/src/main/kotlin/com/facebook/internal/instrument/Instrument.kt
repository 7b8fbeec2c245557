// Stand-in for the Facebook SDK's crash instrumentation (com.facebook.internal.instrument:
// ExceptionAnalyzer, InstrumentData, InstrumentUtility; facebook-android-sdk), which can't be had
// here.
package com.facebook.internal.instrument

import android.util.Log
import com.facebook.GraphRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/** Where crash reports are kept, and how they are sent. */
object InstrumentUtility {
    private const val PREFIX = "crash_log_"

    internal val directory: File
        get() = File(System.getProperty("java.io.tmpdir") ?: ".", "instrument").apply { mkdirs() }

    /** True when the SDK's own code is on the throwable's (or a cause's) stack. */
    @JvmStatic
    fun isSDKRelatedException(e: Throwable?): Boolean {
        var t = e
        while (t != null) {
            if (t.stackTrace.any { it.className.startsWith("com.facebook") }) return true
            t = t.cause?.takeIf { it !== t }
        }
        return false
    }

    @JvmStatic
    fun listExceptionReportFiles(): Array<File> =
        directory.listFiles { f -> f.name.startsWith(PREFIX) && f.name.endsWith(".json") } ?: emptyArray()

    internal fun newReportFile(timestamp: Long): File = File(directory, "$PREFIX$timestamp.json")

    /** Posts the reports under key to the app's Graph endpoint; the callback gets the response. */
    @JvmStatic
    fun sendReports(key: String, reports: JSONArray, callback: GraphRequest.Callback?) {
        if (reports.length() == 0) return
        GraphRequest.newPostRequest("instruments", JSONObject().put(key, reports.toString()), callback).executeAsync()
    }
}

/** Logs the SDK frames of a throwable. */
object ExceptionAnalyzer {
    @JvmStatic
    fun execute(e: Throwable) {
        val frames = e.stackTrace.filter { it.className.startsWith("com.facebook") }
        if (frames.isNotEmpty()) Log.w("ExceptionAnalyzer", "SDK frames of $e: ${frames.joinToString()}")
    }
}

/** One crash report, kept as a JSON file until cleared. */
class InstrumentData private constructor(
    private val type: Type?,
    private val cause: String?,
    private val stackTrace: String?,
    val timestamp: Long,
    private val file: File
) : Comparable<InstrumentData> {

    enum class Type { CrashReport, CrashShield, Unknown }

    val isValid: Boolean get() = type != null && stackTrace != null && timestamp > 0

    fun save() {
        if (isValid) file.writeText(toJson().toString())
    }

    fun clear() {
        file.delete()
    }

    /** Newest first. */
    override fun compareTo(other: InstrumentData): Int = other.timestamp.compareTo(timestamp)

    private fun toJson(): JSONObject = JSONObject()
        .put("type", type?.name)
        .put("reason", cause)
        .put("callstack", stackTrace)
        .put("timestamp", timestamp)

    override fun toString(): String = toJson().toString()

    object Builder {
        @JvmStatic
        fun build(e: Throwable, type: Type): InstrumentData {
            val timestamp = System.currentTimeMillis() / 1000
            return InstrumentData(type, e.toString(), Log.getStackTraceString(e), timestamp,
                InstrumentUtility.newReportFile(timestamp))
        }

        @JvmStatic
        fun load(file: File): InstrumentData = try {
            val json = JSONObject(file.readText())
            InstrumentData(
                json.optString("type").let { name -> Type.values().firstOrNull { it.name == name } },
                json.optString("reason", null),
                json.optString("callstack", null),
                json.optLong("timestamp"),
                file
            )
        } catch (e: JSONException) {
            InstrumentData(null, null, null, 0, file)
        } catch (e: java.io.IOException) {
            InstrumentData(null, null, null, 0, file)
        }
    }
}
