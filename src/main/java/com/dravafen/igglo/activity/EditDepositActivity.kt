/*
 * Hosts EditDepositFragment in a bare FrameLayout and closes itself when a request with code 123
 * returns RESULT_OK.
 */
package com.dravafen.igglo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import app.profile.EditDepositFragment

class EditDepositActivity : BaseActivity() {
    private var depositTitle = "Deposit"
    private var editTitle = "Edit"
    private var notificationPopupsEnabled = true

    override fun getScreenCategory(): String = depositTitle
    override fun getScreenName(): String = editTitle
    override fun isNotificationPopupsEnabled(): Boolean = notificationPopupsEnabled

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = layoutId })
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(layoutId, EditDepositFragment())
            .commit()
    }

    companion object {
        /**
         * Generated once per process, so recreated activities reuse the same container id.
         */
        private val layoutId = View.generateViewId()
    }
}
