/*
 * Base for listing fragments that reports a screen view to analytics. A report is sent from
 * onResume while userVisibleHint is true, and from setUserVisibleHint when the fragment becomes
 * visible with a context attached. Subclasses supply screenName, category and properties, and a
 * blank screenName suppresses tracking.
 */
package app.profile

import android.view.View
import androidx.fragment.app.Fragment
import com.dravafen.igglo.activity.BaseActivity
import com.segment.analytics.Properties
import app.extensions.AnalyticsTracker

open class BaseListingFragment : Fragment() {
    open val properties: Properties? = null
    open var screenName = ""
    open var category = ""


    /**
     * When the given view gains focus, the keyboard is hidden, but only if the host is a
     * BaseActivity; a null view is ignored.
     */
    fun attachFocusTracker(v: View?) {
        v?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                (activity as? BaseActivity)?.hideKeyboard()
            }
        }
    }

    open fun isAnalyticsEnabled(): Boolean {
        return false
    }

    private fun trackScreenView() {
        if (!screenName.isBlank()) {
            AnalyticsTracker.screen(screenName, category, properties)
        }
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            trackScreenView()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && context != null) {
            trackScreenView()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
