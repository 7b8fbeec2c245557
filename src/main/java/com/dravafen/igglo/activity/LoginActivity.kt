package com.dravafen.igglo.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.annotation.IdRes
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.view.ProfileScreenToolbar
import com.segment.analytics.Properties
import app.profile.Resettable

/**
 * Activity responsible for logging in the user
 */
class LoginActivity : BaseActivity(), Resettable {
    //region Fields
    private val views = mutableMapOf<Int, View>()
    //endregion

    override fun getScreenName() = "Login"
    override fun getScreenCategory() = "Login Needed"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Setup toolbar
        (findView<ProfileScreenToolbar>(R.id.toolbar)!!.findViewById<ImageButton>(R.id.back_button)!!).setOnClickListener { onBackPressed() }

        // The analytics property records whether the login began in order to add a circle. It is
        // false when the extra is absent.
        setProperties(Properties().apply { putValue("Signing up to add circle", intent.getBooleanExtra(SIGNING_UP_TO_ADD_CIRCLE, false)) })
    }

    companion object {
        /** Did the user begin this login attempt because they wanted to add a circle? */
        const val SIGNING_UP_TO_ADD_CIRCLE = "com.dravafen.igglo.activity.SIGNING_UP_TO_ADD_CIRCLE"
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The toolbar back button also calls onBackPressed, so both ways back clear the pending
        // signup. clearViewCache() and reset() leave it unchanged.
        SearchManager.setPendingSignup(false)
    }

    //region Resettable
    override fun clearViewCache() {

        // Report cancellation to the calling activity
        setResult(Activity.RESULT_CANCELED)

        // No need for this activity anymore
        finish()
    }

    /**
     * Unlike clearViewCache(), this reports RESULT_OK, so the caller can tell a completed login from an
     * abandoned one.
     */
    override fun reset() {

        // Report success to the calling activity
        setResult(Activity.RESULT_OK)

        // No need for this activity anymore
        finish()
    }
    //endregion

    //region UiHelpers
    /**
     * Finds a view by its ID, caching the result
     */
    fun <T : View> findView(@IdRes resId: Int): T? {
        var view = views[resId]
        if (view == null) {
            view = findViewById<View>(resId)
            if (view != null) {
                views[resId] = view
            }
        }
        // The cast is unchecked, so a wrong view type fails only where the caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }
    //endregion
}
