/*
 * Presents buttons for the terms of service, privacy policy and open-source licences, plus a
 * toolbar whose back button finishes the activity. The two policy buttons parse a URL string
 * resource and hand it to DeepLinkHelper.openExternalUri, while the licences button starts
 * OssLicensesMenuActivity. View lookups go through findView, which memoises results so the
 * toolbar, fetched twice in onCreate, hits findViewById once.
 */
package com.dravafen.igglo.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.annotation.IdRes
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.dravafen.igglo.R
import com.dravafen.igglo.view.IggloToolbar
import app.extensions.DeepLinkHelper

/**
 * Shows the user various legal-related links
 */
class LegalActivity : BaseActivity() {

    /**
     * Filled only by findView and never cleared, so entries live as long as the activity.
     */
    private val views = mutableMapOf<Int, View>()

    override fun isNotificationPopupsEnabled(): Boolean = true
    override fun getScreenName() = "Legal"
    override fun getScreenCategory() = "Main"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)

        // These lookups must follow setContentView, and each !! throws if activity_legal lacks the
        // ID.
        findView<Button>(R.id.legal_term_of_service_button)!!.setOnClickListener(this::onTermsClick)
        findView<Button>(R.id.legal_privacy_policy_button)!!.setOnClickListener(this::onPrivacyClick)
        findView<Button>(R.id.legal_view_licenses_button)!!.setOnClickListener(this::onLicensesClick)
        findView<IggloToolbar>(R.id.toolbar)!!.setTitleText(getString(R.string.profile_view_legal_button), true)
        (findView<IggloToolbar>(R.id.toolbar)!!.findCachedView(R.id.back_button) as ImageButton).setOnClickListener { finish() }
    }

    private fun onPrivacyClick(view: View) {
        val uri = Uri.parse(getString(R.string.privacy_policy_url))
        DeepLinkHelper.openExternalUri(this, uri)
    }

    private fun onTermsClick(view: View) {
        val uri = Uri.parse(getString(R.string.terms_of_service_url))
        DeepLinkHelper.openExternalUri(this, uri)
    }

    private fun onLicensesClick(view: View) {
        // Show the licences of the libraries we use
        val intent = Intent(this, OssLicensesMenuActivity::class.java)
        // Passes the button's own label under the "title" key.
        intent.putExtra("title", getString(R.string.legal_view_licenses_button))
        startActivity(intent)
    }

    // UiHelpers
    /**
     * Finds a view by its ID, caching the result
     */
    fun <T : View> findView(@IdRes resId: Int): T? {
        var view = views[resId]
        if (view == null) {
            view = findViewById<View>(resId)
            // Only found views are cached, so a missing ID is searched again on every call.
            if (view != null) {
                views[resId] = view
            }
        }
        // The cast is unchecked, so a wrong T fails later at the caller's use, not here.
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }
}
