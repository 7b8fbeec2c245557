/*
 * Redeems a deposit credit link as soon as the screen opens, then shows either the credit amount
 * or an error outcome. The redemption request is zipped with a two-second timer, and its result is
 * delivered on the main thread. Success goes to showDiscountCredits, which formats the amount.
 * Failure goes to onRedeemError, which picks a message from the exception type; showErrorState
 * then swaps in the fail art and, half a second later, showNoDiscount animates it and plays the
 * sound. The media player lives from onCreate to onDestroy, and every subscription is disposed on
 * destroy so no callback touches views after that.
 */
package com.dravafen.igglo.activity

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle

import com.dravafen.igglo.R
import com.dravafen.igglo.internals.DepositCreditRedemptionBody
import com.dravafen.igglo.internals.DepositCredits
import com.dravafen.igglo.internals.DepositExistsException
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.startAnimation
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisible
import com.uber.autodispose.android.lifecycle.autoDispose

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Singles

import java.text.MessageFormat
import java.text.NumberFormat
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_deposit_discount.*

class DepositDiscountActivity : BaseActivity() {

    private val logTag = "DepositDiscountActivity"
    private var notificationPopupsEnabled = false
    private var screenCategory = "Deposit"
    private var screenName = "Discount"

    private var mediaPlayer: MediaPlayer? = null

    companion object {
        const val INTENT_LINK_EXTRA = "DepositDiscountActivity.INTENT_LINK_EXTRA"
    }

    override fun getTag() = logTag
    override fun isNotificationPopupsEnabled() = notificationPopupsEnabled
    override fun getScreenName() = screenName
    override fun getScreenCategory() = screenCategory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deposit_discount)
        dismiss_button.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra(MainActivity.SHOW_PROFILE_VIEW, "DEPOSIT")
            // CLEAR_TOP brings an existing MainActivity to the front and drops everything above
            // it, and finish() removes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
        // Uses the link from the launching intent, or a fixed link when the extra is absent.
        val link = intent.extras?.getString(INTENT_LINK_EXTRA) ?: "https://dashboard.branch.io/quick-links/qlc/config/QUICK_LINK_CONFIG_ID"
        // The result is shown no sooner than two seconds after the request starts.
        Singles.zip(
                DepositManager.redeemCredits(DepositCreditRedemptionBody(link)),
                Single.timer(2, TimeUnit.SECONDS)
        ) { credits, _ -> credits }
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    showDiscountCredits(it)
                }, {
                    onRedeemError(link, it)
                })
        // This is created after the subscription, but the timer keeps any callback at least two
        // seconds away. MediaPlayer.create returns null when creation fails, which is why callers
        // use ?. on it.
        mediaPlayer = MediaPlayer.create(this, R.raw.slap)
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
    }

    private fun onRedeemError(link: String, error: Throwable) {
        LogUtil.errorWithThrowable(getTag(), "Could not redeem link($link):", error)
        // Only DepositExistsException gets its own message; every other failure, including network
        // errors, is shown as an invalid link.
        if (error is DepositExistsException) {
            showDepositExists()
        } else {
            showInvalidLink()
        }
    }

    private fun showDepositExists() {
        showErrorState(R.string.deposit_discount_body_deposit_exists)
    }

    private fun showInvalidLink() {
        showErrorState(R.string.deposit_discount_body_invalid_link)
    }

    private fun showErrorState(@StringRes bodyString: Int) {
        body_text.setText(bodyString)
        dismiss_button.setText(R.string.deposit_discount_button_bad)
        illustration.setImageResource(R.drawable.birb_fail)
        // The error text and fail art appear first. The title, visible views and animation follow
        // 500 ms later on the main thread, and that delay is cancelled if the screen is destroyed.
        Observable.timer(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    showNoDiscount()
                }, {
                    onNoDiscountError(it)
                })

    }

    private fun showNoDiscount() {
        title_text.setText(R.string.deposit_discount_title_no_discount)
        showDefaultViews()
        val drawable = illustration.drawable
        // This is the birb_fail drawable set in showErrorState, not the original illustration.
        drawable.startAnimation()
        mediaPlayer?.start()
    }

    private fun onNoDiscountError(error: Throwable) {
        LogUtil.errorWithThrowable(getTag(), "Could not face palm:", error)
    }

    private fun showDiscountCredits(creditsMock: DepositCredits) {
        title_text.setText(R.string.deposit_discount_title_has_discount)
        dismiss_button.setText(R.string.deposit_discount_button_good)
        val body: TextView = body_text
        val bodyFormat = MessageFormat(getString(R.string.deposit_discount_body_recurring_fee_credit))
        (bodyFormat.formatsByArgumentIndex[0] as NumberFormat).apply {
            currency = creditsMock.currency
            minimumFractionDigits = 2
        }
        // amount is in hundredths of the currency unit; dividing by 100.0 converts it to whole
        // units, keeping the cents, before formatting.
        body.text = bodyFormat.format(arrayOf(creditsMock.amount / 100.0))
        showDefaultViews()
        val drawable = illustration.drawable
        drawable.startAnimation()
    }

    // Shared by both final states. showErrorState does not call it, so the error screen only
    // becomes fully visible once showNoDiscount runs.
    private fun showDefaultViews() {
        spinner.setGone(true)
        title_text.setVisible(true)
        body_text.setVisible(true)
        dismiss_button.setVisible(true)
    }
}
