/*
 * A profile card that shows the user's deposit. While the view is attached, the collapsed subtitle
 * follows every deposit emission. Expanding the card combines deposit, price, a combined
 * DepositManager stream and the user's active flag, and on each change it rebuilds the body under
 * card_layout. setupContent picks one of four inflated layouts: failed-to-load, loading,
 * existing-deposit details or a get-a-deposit offer. The status helpers then fill
 * content_title_view, content_text and illustration inside that layout, so they must run after
 * inflation in the same pass. Collapsing disposes only the content subscription, and detaching
 * disposes both subscriptions.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.content.Intent
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.extensions.ProfileManager
import app.extensions.toOptional
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.DepositDetailsActivity
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.internals.ProfileSection
import com.dravafen.igglo.model.Deposit
import com.dravafen.igglo.model.DepositBillingInterval
import com.dravafen.igglo.model.DepositLevel
import com.dravafen.igglo.model.DepositPrice
import com.dravafen.igglo.model.DepositStatus
import com.dravafen.igglo.model.UserStatus
import com.dravafen.igglo.model.YesNoUnknown
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.Optional
import com.dravafen.igglo.util.startAnimation
import java.text.MessageFormat
import java.text.NumberFormat
import java.util.Currency
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Holds two independent Disposables: the subtitle one lives from attach to detach, and the content
 * one lives from expand to collapse or detach.
 */
class ProfileDepositView(context: Context, attrs: AttributeSet)
    : ExpandableCard(context, attrs) {

    // Created when the view is attached to the window.
    private var statusSubscription: Disposable? = null

    // Created when the card gets expanded.
    private var contentSubscription: Disposable? = null

    /**
     * Built once from a string resource and shared by every showDepositGet call, which rewrites
     * the currency settings of its first argument's format each time, so the most recent price's
     * currency stays configured.
     */
    private val titleFormat = MessageFormat(context.getString(R.string.profile_view_deposit_status_get_content_title))

    /**
     * Set by the owner of the card and invoked when the get button is tapped; while it is null,
     * the tap does nothing.
     */
    var getDeposit: (() -> Unit)? = null

    init {
        bind(R.drawable.deposit_icon, ProfileSection.DEPOSIT)

        // The card title is fixed at construction, while the subtitle under it is driven by
        // setStatusText.
        R.string.profile_view_deposit_card_title.let {
            findViewById<TextView>(R.id.card_title).setText(it)
        }
    }

    /**
     * Called only from showDepositDetails after the details layout has been appended, because the
     * title, text and illustration views are looked up inside that layout.
     */
    private fun showActivationIncomplete() {
        R.string.profile_view_deposit_status_activation_incomplete_content_title.let {
            findViewById<TextView>(R.id.content_title_view).setText(it)
        }
        R.string.profile_view_deposit_status_activation_incomplete_content_text.let {
            findViewById<TextView>(R.id.content_text).apply {
                setText(it)
                setVisibleOrInvisible(this, true)
            }
        }
        R.drawable.deposit_status_payment_failed.let {
            findViewById<ImageView>(R.id.illustration).setImageResource(it)
        }
    }

    /**
     * Same three views as showActivationIncomplete, with the can-not-retry strings and the same
     * payment-failed illustration.
     */
    private fun showActivationIncompleteNoRetry() {
        R.string.profile_view_deposit_status_activation_incomplete_can_not_retry_content_title.let {
            findViewById<TextView>(R.id.content_title_view).setText(it)
        }
        R.string.profile_view_deposit_status_activation_incomplete_can_not_retry_content_text.let {
            findViewById<TextView>(R.id.content_text).apply {
                setText(it)
                setVisibleOrInvisible(this, true)
            }
        }
        R.drawable.deposit_status_payment_failed.let {
            findViewById<ImageView>(R.id.illustration).setImageResource(it)
        }
    }

    /**
     * Same three views again, using the requires-action strings.
     */
    private fun showActivationRequiresAction() {
        R.string.profile_view_deposit_status_activation_requires_action_content_title.let {
            findViewById<TextView>(R.id.content_title_view).setText(it)
        }
        R.string.profile_view_deposit_status_activation_requires_action_content_text.let {
            findViewById<TextView>(R.id.content_text).apply {
                setText(it)
                setVisibleOrInvisible(this, true)
            }
        }
        R.drawable.deposit_status_payment_failed.let {
            findViewById<ImageView>(R.id.illustration).setImageResource(it)
        }
    }

    /**
     * Sets only the title and illustration; content_text is not touched, so it keeps whatever the
     * freshly inflated layout gives it.
     */
    private fun showActiveStatus() {
        R.string.profile_view_deposit_status_active_content_text.let {
            findViewById<TextView>(R.id.content_title_view).setText(it)
        }
        R.drawable.deposit_status_active.let {
            findViewById<ImageView>(R.id.illustration).setImageResource(it)
        }
    }

    /**
     * Inflates with attachToRoot false and then adds the view explicitly, so the new view is
     * appended after any children left by trimLayoutChildren.
     */
    private fun showDepositDetails(inflater: LayoutInflater, deposit: Deposit) {
        findViewById<LinearLayout>(R.id.card_layout).addView(inflater.inflate(
                R.layout.view_profile_deposit_details,
                findViewById(R.id.card_layout),
                false))
        // Wired before the status content so the button works for every status, including
        // CANCELED, which fills nothing else.
        setupDetailsButton()
        when (deposit.status) {
            DepositStatus.PENDING -> setupPendingStatusContent(deposit)

            DepositStatus.ACTIVE -> {
                showActiveStatus()
            }

            DepositStatus.ACTIVATION_INCOMPLETE -> {
                showActivationIncomplete()
            }

            DepositStatus.ACTIVATION_INCOMPLETE_CAN_NOT_RETRY -> {
                showActivationIncompleteNoRetry()
            }

            DepositStatus.ACTIVATION_REQUIRES_ACTION -> {
                showActivationRequiresAction()
            }

            DepositStatus.RECURRING_FEES_REQUIRES_ACTION -> {
                showRecurringFeeRequiresAction()
            }

            DepositStatus.RECURRING_FEE_CANNOT_BE_CHARGED -> {
                showRecurringFeeCannotBeCharged()
            }

            // A canceled deposit shows the details layout with its inflated defaults only.
            DepositStatus.CANCELED -> {
            }
        }
    }

    /**
     * Shown when a deposit value exists but is empty. The title states the monthly fee and the
     * button is offered only to active users.
     */
    private fun showDepositGet(inflater: LayoutInflater, price: DepositPrice, userIsActive: Boolean) {
        findViewById<LinearLayout>(R.id.card_layout).addView(inflater.inflate(
                R.layout.view_profile_deposit_get,
                findViewById(R.id.card_layout),
                false))
        // Currency.getInstance throws for a code it does not recognise; inside the subscriber in
        // expand, RxJava routes that throw to the error handler, which logs it and ends the
        // content subscription.
        val currency = Currency.getInstance(price.currency)
        findViewById<TextView>(R.id.get_deposit_title_view).apply {
            (titleFormat.formatsByArgumentIndex[0] as? NumberFormat)?.let {
                it.currency = currency
                it.minimumFractionDigits = 2
            }
            // Takes the ONE_MONTH level from the MONTHLY interval; if either map lookup misses,
            // the single format argument is null.
            text = titleFormat.format(arrayOf(price.recurring_fees[DepositBillingInterval.MONTHLY]?.get(DepositLevel.ONE_MONTH)))
        }
        // Active user: the unverified-user note is hidden and the button calls getDeposit.
        // Otherwise the button is hidden and the note keeps its inflated state.
        if (userIsActive) {
            findViewById<TextView>(R.id.view_profile_deposit_unverified_user_text).apply {
                setGone(this, true)
            }
            findViewById<Button>(R.id.view_profile_deposit_get_button).setOnClickListener {
                getDeposit?.invoke()
            }
        } else {
            findViewById<Button>(R.id.view_profile_deposit_get_button).apply {
                setGone(this, true)
            }
        }
    }

    /**
     * Uses a nullable lookup, so a layout without details_cta is tolerated and simply gets no
     * click handler.
     */
    private fun setupDetailsButton() {
        findViewById<Button?>(R.id.details_cta)?.setOnClickListener {
            context.startActivity(Intent(context, DepositDetailsActivity::class.java))
        }
    }

    private fun showRecurringFeeCannotBeCharged() {
        R.string.profile_view_deposit_status_failed_payment_title.let {
            findViewById<TextView>(R.id.content_title_view).setText(it)
        }
        R.string.profile_view_deposit_status_failed_payment_recurring_body.let {
            findViewById<TextView>(R.id.content_text).apply {
                setText(it)
                setVisibleOrInvisible(this, true)
            }
        }
        R.drawable.deposit_status_payment_failed.let {
            findViewById<ImageView>(R.id.illustration).setImageResource(it)
        }
    }

    private fun showRecurringFeeRequiresAction() {
        R.string.profile_view_deposit_status_recurring_fee_requires_action_content_title.let {
            findViewById<TextView>(R.id.content_title_view).setText(it)
        }
        R.string.profile_view_deposit_status_recurring_fee_requires_action_content_text.let {
            findViewById<TextView>(R.id.content_text).apply {
                setText(it)
                setVisibleOrInvisible(this, true)
            }
        }
        R.drawable.deposit_status_payment_failed.let {
            findViewById<ImageView>(R.id.illustration).setImageResource(it)
        }
    }

    /**
     * Chooses the subtitle resource from the deposit alone, using the same status strings as the
     * expanded body. For example, a PENDING deposit with landlord_accepts YES gets the
     * pending-activation text. A refusal (NO), CANCELED and an empty deposit all fall back to the
     * get-deposit subtitle.
     */
    private fun setStatusText(deposit: Deposit) {
        if (deposit.isNotEmpty()) {
            // The get-deposit resource is passed in as it, so every fallback branch below returns
            // the same default.
            R.string.profile_view_deposit_card_status_get.
                    let { if (deposit.status == DepositStatus.PENDING) {
                        when (deposit.landlord_accepts) {
                            YesNoUnknown.UNKNOWN -> R.string.profile_view_deposit_status_pending_acceptance_content_text
                            YesNoUnknown.YES -> R.string.profile_view_deposit_status_pending_activation_content_text
                            YesNoUnknown.NO -> it
                        }
                    } else {
                        when (deposit.status) {
                            DepositStatus.ACTIVE -> R.string.profile_view_deposit_status_active_content_text
                            DepositStatus.ACTIVATION_INCOMPLETE -> R.string.profile_view_deposit_status_activation_incomplete_content_title
                            DepositStatus.ACTIVATION_INCOMPLETE_CAN_NOT_RETRY -> R.string.profile_view_deposit_status_activation_incomplete_can_not_retry_content_title
                            DepositStatus.ACTIVATION_REQUIRES_ACTION -> R.string.profile_view_deposit_status_activation_requires_action_content_title
                            DepositStatus.RECURRING_FEES_REQUIRES_ACTION -> R.string.profile_view_deposit_status_recurring_fee_requires_action_content_title
                            DepositStatus.RECURRING_FEE_CANNOT_BE_CHARGED -> R.string.profile_view_deposit_status_failed_payment_title
                            DepositStatus.CANCELED -> it
                            else -> it
                        }
                    } }.let {
                        findViewById<TextView>(R.id.card_subtitle).setText(it)
                    }
        } else {
            findViewById<TextView>(R.id.card_subtitle).setText(R.string.profile_view_deposit_card_status_get)
        }
    }

    /**
     * Runs on the main thread for each combined emission and rebuilds the body from scratch, so it
     * must not depend on the views set by a previous pass.
     */
    private fun setupContent(viewData: DepositViewData) {
        LogUtil.debug("ProfileDepositView", "setupContent(${viewData.deposit})")
        (findViewById<LinearLayout>(R.id.card_layout)?.parent?.parent as? ViewGroup)?.let {
            // beginDelayedTransition only animates changes made after this call, so it must run
            // before the old children are trimmed and new ones added. If the grandparent of
            // card_layout is not a ViewGroup, no transition runs.
            TransitionManager.beginDelayedTransition(it)
        }
        // Every branch below appends a child to card_layout rather than replacing one.
        trimLayoutChildren()

        // The inflater is fetched from the card's context so inflated layouts share its theme.
        val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Branch order matters: a load failure wins even when both values are present. A
        // present-but-empty price, or any empty Optional, shows the loading layout. For example, a
        // deposit present with the price still empty shows loading, not the offer.
        when {
            viewData.failedToLoadData -> setupFailedToLoadContent(inflater)
            viewData.deposit.isPresent() && viewData.price.isPresent() -> {
                if (viewData.deposit.get().isNotEmpty()) {
                    showDepositDetails(inflater, viewData.deposit.get())
                } else {
                    showDepositGet(inflater, viewData.price.get(), viewData.userIsActive)
                }
            }
            else -> setupLoadingContent(inflater)
        }
    }

    /**
     * The retry handler only resets the DepositManager values. The card changes again only when
     * the streams combined in expand emit.
     */
    private fun setupFailedToLoadContent(inflater: LayoutInflater) {
        findViewById<LinearLayout>(R.id.card_layout).addView(inflater.inflate(
                R.layout.view_profile_deposit_failed_to_load,
                findViewById(R.id.card_layout),
                false))
        findViewById<Button>(R.id.retry_button).setOnClickListener {
            DepositManager.resetDeposit()
            DepositManager.resetPrice()
        }
    }

    private fun setupLoadingContent(inflater: LayoutInflater) {
        findViewById<LinearLayout>(R.id.card_layout).addView(inflater.inflate(
                R.layout.view_profile_deposit_loading,
                findViewById(R.id.card_layout),
                false))
    }

    /**
     * Chooses by whether the landlord has accepted. UNKNOWN starts the pending illustration's
     * animation; YES shows the accepted text with a static illustration.
     */
    private fun setupPendingStatusContent(deposit: Deposit) {
        when (deposit.landlord_accepts) {
            YesNoUnknown.UNKNOWN -> {
                R.string.profile_view_deposit_status_pending_acceptance_content_text.let {
                    findViewById<TextView>(R.id.content_title_view).setText(it)
                }
                R.drawable.deposit_status_pending.let {
                    findViewById<ImageView>(R.id.illustration).setImageResource(it)
                    (findViewById<ImageView>(R.id.illustration).drawable).run {
                        this.startAnimation()
                    }
                }

            }
            YesNoUnknown.YES -> {
                R.string.profile_view_deposit_status_pending_accepted_content_title.let {
                    findViewById<TextView>(R.id.content_title_view).setText(it)
                }
                R.string.profile_view_deposit_status_pending_accepted_content_text.let {
                    findViewById<TextView>(R.id.content_text).apply {
                        setText(it)
                        setVisibleOrInvisible(this, true)
                    }
                }
                R.drawable.deposit_status_pending.let {
                    findViewById<ImageView>(R.id.illustration).setImageResource(it)
                }
            }
            // A refusal leaves the freshly inflated details layout as it is.
            YesNoUnknown.NO -> { /* no-op */ }
        }
    }

    /**
     * Only the body subscription is dropped; the subtitle keeps following the deposit until the
     * view is detached.
     */
    override fun collapse() {
        contentSubscription?.dispose()
        super.collapse()
    }

    /**
     * Each call builds a new content subscription and stores it in contentSubscription.
     */
    override fun expand(expanded: Boolean) {
        super.expand(expanded)
        // Initial value, merged with all later updates.
        val depositStateStream = Observable.merge(
                Observable.amb(listOf(
                        DepositManager
                                .depositStream
                                .take(1)
                                .map { it.toOptional() },
                        Observable.just(Optional.empty<Deposit>()))),
                DepositManager
                        .depositStream
                        .map { it.toOptional() }
        ).distinctUntilChanged()

        // Same initial-value construction as the deposit stream, so an unloaded price shows up as
        // an empty Optional rather than as silence.
        val priceStateStream = Observable.merge(
                Observable.amb(listOf(
                        DepositManager
                                .priceStream
                                .take(1)
                                .map { it.toOptional() },
                        Observable.just(Optional.empty<DepositPrice>()))),
                DepositManager
                        .priceStream
                        .map { it.toOptional() }
        ).distinctUntilChanged()
        // combineLatest emits only once all four sources have emitted, and the first two emit
        // immediately. Mapping the profile to a distinct boolean means that only changes between
        // active and not active trigger a rebuild. observeOn moves setupContent onto the main
        // thread because it touches views.
        contentSubscription = Observable.combineLatest(
                depositStateStream,
                priceStateStream,
                DepositManager.combinedStream,
                ProfileManager.profileResourceSubject
                        .map { it.status == UserStatus.ACTIVE }.distinctUntilChanged()) { t1, t2, t3, t4 ->
                    DepositViewData(t1, t2, t3, t4)
                }
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    setupContent(it)
                }, {
                    // After an error the subscription is terminated, so the body stops updating
                    // until the card is expanded again.
                    LogUtil.errorWithThrowable("ProfileDepositView",
                                               "Error occurred in contentSubscription:",
                                               it)
                })
    }

    /**
     * Follows the raw deposit stream without the Optional wrapping, so every deposit emission
     * updates the subtitle, whether or not the card is expanded.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        statusSubscription = DepositManager.depositStream
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                       setStatusText(it)
                   }, {
                       LogUtil.errorWithThrowable("ProfileDepositView",
                                                  "Error occurred in statusTextSubscription:",
                                                  it)
                   })
    }

    /**
     * Both subscriptions are disposed here. On the next attach only the subtitle subscription is
     * recreated; the body resumes only on the next expand.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        statusSubscription?.dispose()
        contentSubscription?.dispose()
    }

    companion object
}
