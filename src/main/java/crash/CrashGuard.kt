package crash

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import java.util.Collections
import java.util.WeakHashMap

/**
 * A crash guard intercepts a throwable without crashing the app.
 */
object CrashGuard {

  private var enabled = false
  /**
   * Weak keys let ignored objects be garbage-collected; the set is not synchronized.
   */
  private val ignoredObjects : MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())

  @JvmStatic
  fun enable () {
    enabled = true
  }

  @JvmStatic
  fun report (e : Throwable, o : Any) {
    // Before enable() is called, reports are dropped and the object is not marked ignored.
    if (!enabled) return
    ignoredObjects.add(o)

    if (FacebookSdk.getAutoLogAppEventsEnabled()) {
      // Log the throwable and report it as a CrashShield event.
      ExceptionAnalyzer.execute(e)
      InstrumentData.Builder.build(e, InstrumentData.Type.CrashShield).save()
    }

    // The faulty component will be ignored by code that checks `isIgnored()`.
    throwOnMainThread(e)
  }

  @JvmStatic
  fun isIgnored (o : Any) : Boolean {
    return ignoredObjects.contains(o)
  }

  @JvmStatic
  fun throwOnMainThread (c : Throwable) {
    if (shouldThrow()) {
      // The throw runs later on the main thread, outside the caller's stack.
      Handler(Looper.getMainLooper()).post {
        throw RuntimeException(c)
      }
    }
  }

  // Rethrowing on the main thread is turned off.
  @JvmStatic
  fun shouldThrow () : Boolean {
    return false
  }

}
