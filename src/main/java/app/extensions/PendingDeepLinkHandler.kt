/*
 * Holds at most one deep link waiting to be handled, and keeps important ones in preferences so
 * they survive a relaunch. The init block reloads a stored link, setPendingDeepLink replaces it,
 * and handlePendingDeepLink dispatches it once and then clears both memory and storage.
 */
package app.extensions

import android.content.Context
import com.dravafen.igglo.internals.IggloDeepLink
import com.dravafen.igglo.util.LogUtil

object PendingDeepLinkHandler {

  private const val prefsKey = "com.dravafen.igglo.PendingDeepLinkHandler.pending"
  private const val tag = "PendingDeepLinkHandler"

  private var pendingLink: IggloDeepLink = IggloDeepLink.empty()

  init {
    // Try to restore cached pending link
    val cached = PrefsManager.getString(prefsKey, "")
    // An empty stored string means no pending link; data that fails to parse is logged and the
    // link stays empty.
    if (!cached.isBlank()) {
      try {
        RestClient.moshiConverter.adapter(IggloDeepLink::class.java)?.fromJson(cached)?.let { pendingLink = it }
      } catch (e: Exception) {
        LogUtil.errorWithThrowable(tag, "Error parsing stored link data:", e)
      }
    }
  }

  @Synchronized
  fun setPendingDeepLink(link: IggloDeepLink) {
    LogUtil.debug(tag, "setPendingDeepLink($link)")
    if (link.isImportant) {
      // Store link so that app can be relaunched without losing all information
      val serialized = RestClient.moshiConverter.adapter(IggloDeepLink::class.java)?.toJson(link)
      PrefsManager.putString(prefsKey, serialized!!)
    }
    pendingLink = link
  }

  fun hasLink(): Boolean {
    LogUtil.debug(tag, "hasLink($pendingLink)")
    return pendingLink != IggloDeepLink.empty()
  }

  @Synchronized
  fun handlePendingDeepLink(context: Context) {
    LogUtil.debug(tag, "handlePendingDeepLink($pendingLink)")
    if (pendingLink != IggloDeepLink.empty()) {
      // Dispatched with a back stack and without opening external targets.
      DeepLinkHelper.handleDeepLink(context, pendingLink, allowExternal = false, backStack = true)
      pendingLink = IggloDeepLink.empty()
      PrefsManager.putString(prefsKey, "")
    }
  }
}
