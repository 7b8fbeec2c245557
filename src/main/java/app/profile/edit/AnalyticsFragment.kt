/*
 * Dialog fragment base that reports a screen view to AnalyticsTracker each time it starts, but
 * only when a subclass overrides screenName with non-blank text, and offers helpers to dismiss the
 * soft keyboard.
 */
package app.profile.edit

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import app.extensions.AnalyticsTracker
import com.segment.analytics.Properties

open class AnalyticsFragment : DialogFragment() {
    open val properties: Properties? = null
    open val screenName: String = ""
    open val screenCategory: String = ""

    fun hideKeyboard() {
        // Does nothing until the view is attached to a window, because the token comes from that
        // window.
        view?.windowToken?.let {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun bindFocusListener(view: View?) {
        view?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                hideKeyboard()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        if (screenName.isNotBlank()) {
            AnalyticsTracker.screen(screenName, screenCategory, properties)
        }
    }
}
