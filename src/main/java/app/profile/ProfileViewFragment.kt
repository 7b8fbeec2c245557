/*
 * Shows the user's profile as a scrolling list of cards and turns card taps into dialogs,
 * repository calls and share intents. onViewCreated wires every card callback, subscribes the
 * cards and two streams, and onDestroyView ends the card subscriptions, so the two must stay
 * paired. Dialogs open only through showDialog, which allows one child fragment at a time. Their
 * button presses come back through onButtonClick and the history and profile listener methods,
 * which call ProfileManager, HistoryRepository, RecommendationRepository or RestClient and route
 * results to the callbacks at the end. Two fields carry state between these steps: the pending
 * scroll target and the id of the recommendation being deleted.
 */
package app.profile

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import app.dialog.AcceptTosDialog
import app.dialog.ConfirmRecommendationDialog
import app.dialog.DeleteAccountConfirmationDialog
import app.dialog.DeleteRecommendationDialog
import app.dialog.DepositDialog
import app.dialog.FullscreenDialog
import app.dialog.RequestRecommendationDialog
import app.extensions.AnalyticsTracker
import app.extensions.DeepLinkHelper
import app.extensions.HistoryRepository
import app.extensions.LoginManager
import app.extensions.ProfileManager
import app.extensions.RecommendationRepository
import app.extensions.RestClient
import app.extensions.getAttrDimensionPixelSize
import app.extensions.withDefaultRetryObservable
import app.profile.edit.BaseEditProfileDialog
import app.profile.edit.EditRentalHistoryDialog
import com.google.android.material.snackbar.Snackbar
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.EditDepositActivity
import com.dravafen.igglo.activity.LegalActivity
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.activity.PerformSecureAuthenticationActivity
import com.dravafen.igglo.activity.ShareProfilePreviewActivity
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.internals.ProfileSection
import com.dravafen.igglo.internals.UserRemovalNotPermittedException
import com.dravafen.igglo.internals.UserRemovalNotPermittedReason
import com.dravafen.igglo.model.HistoryItem
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.model.UserStatus
import com.dravafen.igglo.model.YesNoUnknown
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.ShareCompletionHandler
import com.dravafen.igglo.view.ExpandableCard
import com.dravafen.igglo.view.ProfileRedMenuButton
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_profile_view.*
import search.summary.SearchSummary
import state.instanceState
import state.restoreInstanceState
import state.saveInstanceState
import java.text.MessageFormat
import java.util.Random

/**
 * Implements the dialog, history and profile listener interfaces so that dialogs opened from its
 * cards report back here. Each outgoing call is observed on the main thread and bound by
 * AutoDispose either to the view lifecycle or to the fragment lifecycle.
 */
class ProfileViewFragment : BaseListingFragment(), FullscreenDialog.Listener,
    EditRentalHistoryDialog.HistoryListener, BaseEditProfileDialog.ProfileChangeListener {

    /**
     * Holds the card still waiting to be scrolled to. It is set whenever scrollToTarget cannot
     * scroll at once and cleared after a scroll, so onResume and the layout listener can tell
     * whether work is still due.
     */
    private var pendingScrollTarget : ProfileSection? = null

    override var screenName : String = "Main Screen"
    override var category : String = "Profile View"

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // REQUEST_DEPOSIT pairs with startActivityForResult in openDepositEditor, and other codes
        // or cancelled results do nothing. On OK, openDepositEditor runs again and checks
        // securely_authenticated once more before choosing which screen to start.
        if (requestCode == REQUEST_DEPOSIT && resultCode == Activity.RESULT_OK) {
            // User succeeded with secure authentication, so open deposit screen
            openDepositEditor()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Pairs each card subscription made in onViewCreated with one unsubscribe as the view goes
        // away; recommendations is started with startObserving but stopped with unsubscribe.
        rentalHistory.unsubscribe()
        aboutMe.unsubscribe()
        nameAndPhoto.unsubscribe()
        circles.unsubscribe()
        recommendations.unsubscribe()
    }

    override fun onResume() {
        super.onResume()

        // Retries a scroll that scrollToTarget deferred because the fragment was not added or the
        // card was not found yet.
        pendingScrollTarget?.let(::scrollToTarget)
    }

    /**
     * Finds the card by a view tag equal to the section and handles three cases. If there is no
     * card, or the fragment is not added, the target is stored for onResume. A card with a height
     * above 0 is scrolled to now. A card that exists with height 0 is scrolled to on its next
     * layout change. For example, a call made right after inflation, before measuring, finds the
     * card at height 0 and takes the third branch.
     */
    fun scrollToTarget(target : ProfileSection) {
        LogUtil.debug(TAG, "scrollToTarget $target")
        if (isAdded) {
            val card = view?.findViewWithTag<ExpandableCard>(target)

            if (card == null)
            {
                // Card not found yet, retry in onResume().
                pendingScrollTarget = target
            }
            else if (card.height > 0)
            {
                // Scroll to card, already laid out.
                scrollToCard(card)
                pendingScrollTarget = null
            }
            else
            {
                // Queue the scroll operation until the card is laid out.
                pendingScrollTarget = target
                // The listener stays attached to the card and scrolls only while a target is
                // pending, so after the first scroll clears the field, later layout changes of
                // this card do nothing while no target is pending.
                card.addOnLayoutChangeListener { view, l, t, r, b, oldL, oldT, oldR, oldB ->
                    if (pendingScrollTarget != null) {
                        scrollToCard(card)
                        pendingScrollTarget = null
                    }
                }
            }
        }
        else
        {
            // Fragment not yet added; retry in onResume().
            pendingScrollTarget = target
        }
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a context nothing below runs, so this view gets no listeners and no
        // subscriptions.
        val context = this.context ?: return

        ProfileManager.refreshProfile()

        SearchSummary(context)

        // Add the action bar height to the top padding of the toolbar
        val toolbarHeight = context.theme.getAttrDimensionPixelSize(android.R.attr.actionBarSize)
        // The padding is added to the layout's own value on each freshly inflated view. A layout
        // top padding of 24 px and an action bar of 56 px give 80 px. scrollToCard reads this
        // padding back to keep scrolled cards clear of the toolbar.
        with (toolbar) { setPadding(paddingLeft, paddingTop + toolbarHeight, paddingRight, paddingBottom) }

        shareLinkButton.setOnClickListener { shareLink() }

        with (nameAndPhoto) {
            onShareButtonClicked = { shareProfile() }
        }

        visitLandlordSiteButton.setOnClickListener { openLandlordSite(context, it) }
        visitPurchasesSupportButton.setOnClickListener { openPurchasesSupport(context, it) }
        legalButton.setOnClickListener { openLegal(context, it) }
        logOutButton.setOnClickListener(::logOut)
        debugBuildInfoTextView.text = "2022.01.00"

        // A long press on the debug frame plays the heart animation, and onFrameLongClick returns
        // true to consume the press.
        debugFrameLayout.setOnLongClickListener (::onFrameLongClick)

        openDialogButton.setOnClickListener(::onOpenDialogClick)

        with (rentalHistory) {
            // Adding and editing both open EditRentalHistoryDialog, and the edit variant is handed
            // the tapped item first. This fragment implements HistoryListener, with onAdd, onEdit
            // and onDelete.
            onAddClicked = { showDialog { EditRentalHistoryDialog() } }
            onEditClicked = { item ->
                showDialog {
                    EditRentalHistoryDialog().apply {
                        setHistoryItem(item)
                    }
                }
            }
            // Toggling first-time mover saves a copy of the current profile with only that field
            // changed, through the same onProfileChanged path that the edit dialogs use.
            onFirstTimeMoverChanged = { isFirstTime ->
                onProfileChanged(ProfileManager.currentProfile.copy(first_time_mover = isFirstTime))
            }
        }


        with (circles) {
            // Adding a circle opens no dialog; it asks the host MainActivity to slide, and does
            // nothing if the host is another activity.
            onAddClicked = { (activity as? MainActivity)?.slideToLeft() }
        }

        with (aboutMe) {
            // The card supplies the dialog factory, so the card decides which edit dialog opens;
            // showDialog still allows only one child fragment.
            onAboutMeItemSelected = { dialogFactory ->
                showDialog(dialogFactory)
            }
        }


        with (recommendations) {
            onAddClicked = { showDialog { RequestRecommendationDialog() } }

            onDeleteClicked = { recommendation ->
                showDialog {
                    // The id is stored inside the factory, so it is recorded only when the dialog
                    // really opens. deleteRecommendation reads it later, after the dialog's
                    // primary button is pressed. If another dialog is showing when delete is
                    // tapped, the previously stored id stays untouched.
                    recommendationIdToBeDeleted = recommendation.recommendation_id
                    DeleteRecommendationDialog().withRecommendationName(recommendation.name)
                }
            }
        }

        deposit.getDeposit = {
            showDialog {
                // The deposit dialog's primary button leads through onButtonClick to
                // openDepositEditor.
                DepositDialog()
            }
        }

        // Card subscriptions start only after all their callbacks are set, and each one ends in
        // onDestroyView.
        rentalHistory.subscribe()
        aboutMe.subscribe()
        nameAndPhoto.subscribeProfile()
        circles.subscribe()
        recommendations.startObserving()

        // A loaded profile whose terms are not accepted (the terms were updated) asks for them
        ProfileManager.profileResourceSubject
            .filter { it.status != null && !it.terms_accepted }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe({ showDialog { AcceptTosDialog() } }, { LogUtil.errorWithThrowable(TAG, "profile onError", it) })

        // A pending recommendation, posted through the user's link, is offered to accept or decline
        RecommendationRepository.observeActivePending()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe({ pending ->
                // The decided one's dialog, dismissed just now, leaves once its removal is carried out
                childFragmentManager.executePendingTransactions()
                // If a child fragment is still present after the pending transactions run,
                // showDialog drops this dialog. The dialog uses the context captured at the top of
                // onViewCreated.
                showDialog { ConfirmRecommendationDialog().withRecommendation(context, pending) }
            }, { LogUtil.errorWithThrowable(TAG, "pending recommendation onError", it) })

        // The reset-deposit entry is wired only when a view with that id exists and is a
        // ProfileRedMenuButton; otherwise it gets no listener. A tap runs the deposit eligibility
        // check with the application context.
        val debugResetDepositButton = view.findViewById<View>(R.id.reset_deposit_button)
        if (debugResetDepositButton is ProfileRedMenuButton) {
            debugResetDepositButton.setOnClickListener { DepositManager.checkEligibility(context.applicationContext) }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Restoring here runs after onViewCreated, once the view exists, so restored state is in
        // place before later dialog callbacks such as deleteRecommendation read it.
        restoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    /**
     * Holds the id of the recommendation whose delete dialog was opened, declared through the
     * instanceState delegate that the save and restore calls above pair with. It is written in the
     * delete callback and read by deleteRecommendation.
     */
    private var recommendationIdToBeDeleted : String by instanceState("")

    override fun onButtonClick(dialog: FullscreenDialog, buttonType: FullscreenDialog.ButtonType) {
        // Only the primary button acts, and it is dispatched by dialog type; other buttons and
        // other dialog types fall through with no effect. For example, primary on DepositDialog
        // calls openDepositEditor, which may first route through secure authentication.
        when (buttonType) {
            FullscreenDialog.ButtonType.PRIMARY_BUTTON -> {
                when (dialog) {
                    is DeleteAccountConfirmationDialog -> deleteProfile()
                    is DeleteRecommendationDialog -> deleteRecommendation()
                    is RequestRecommendationDialog -> requestRecommendationLink()
                    is DepositDialog -> openDepositEditor()
                }
            }
            else -> { /* do nothing */ }
        }
    }

    override fun onDialogDismissed(dialog: FullscreenDialog) {
    }

    override fun onDelete(historyItem: HistoryItem) {
        val id = historyItem.item_id
        // A history item without an item_id cannot be removed; then nothing is called and no
        // message is shown.
        if (id != null) {
            // Bound to the fragment rather than its view, so the result can arrive after the view
            // is gone; the error path goes through showUpdateFailedSnackbar, which checks for a
            // view.
            HistoryRepository.removeItem(id)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(::onHistoryItemDeleted, ::onDeleteHistoryItemError)
        }
    }

    override fun onAdd(historyItem: HistoryItem) {
        // Reset first-time-mover flag in case it was still set.
        if (ProfileManager.currentProfile.first_time_mover) {
            LogUtil.debug(TAG, "Resetting first time mover flag due to new history item")
            onProfileChanged(ProfileManager.currentProfile.copy(first_time_mover = false))
        }

        // The profile save above and this history add run as separate streams: neither waits for
        // the other, either can fail alone, and each failure shows the same snackbar.
        HistoryRepository.addItem(historyItem)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(::onHistoryItemAdded, ::onAddHistoryItemError)
    }

    override fun onProfileChanged(newProfile: Profile)
    {
        // Sends the changed profile to saveProfileDiff. This path is used by the edit dialogs, the
        // first-time-mover toggle and onAdd.
        ProfileManager
            .saveProfileDiff(newProfile)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(::onProfileUpdated, ::onUpdateProfileError)
    }

    override fun onEdit(historyItem: HistoryItem) {
        // Updates go through the same pattern as add and delete: main-thread observation,
        // fragment-lifecycle disposal, log on success and snackbar on failure.
        HistoryRepository.updateItem(historyItem)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(::onHistoryItemUpdated, ::onUpdateHistoryItemError)
    }

    companion object {

        private const val TAG = "ProfileViewFragment"

        /**
         * Request code shared by openDepositEditor and onActivityResult.
         */
        private const val REQUEST_DEPOSIT = 2

        /**
         * These no-op functions serve as method references wherever a result, an error or a
         * dialog's OK button needs no action.
         */
        private fun doNothing() {
            // Placeholder
        }

        private fun ignoreError(error: Throwable) {
        }

        private fun onNotValidatedDismissed(dialogInterface: DialogInterface, i: Int) {
        }

        private fun onPendingDeletionDismissed(dialogInterface: DialogInterface, i: Int) {
        }

        private fun onDeleteErrorDismissed(dialogInterface: DialogInterface, i: Int) {
        }

        private fun onRecommendationErrorDismissed(dialogInterface: DialogInterface, i: Int) {
        }
    }

    private fun requestRecommendationLink() {
        // Request a recommendation link and share it once it is available.
        RestClient.api.requestRecommendations()
            .withDefaultRetryObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(::shareRecommendationLink, ::onRequestRecommendationError)
    }

    private fun onRequestRecommendationError(throwable: Throwable) {
        LogUtil.errorWithThrowable(TAG, "requestRecommendation error", throwable)
        // Shows an error dialog whose only button is OK; dismissing it has no further effect.
        AlertDialog.Builder(context)
            .setTitle(R.string.generic_error_title)
            .setMessage(R.string.ask_for_recommendation_creating_link_failed)
            .setPositiveButton(android.R.string.ok, { dialogInterface, i -> onRecommendationErrorDismissed(dialogInterface, i) })
            .show()
    }

    private fun openLandlordSite(context: Context, view: View) {
        // Both site buttons open a URL from a string resource through DeepLinkHelper; the view
        // parameter only fits the click listener's shape.
        val uri = Uri.parse(getString(R.string.landlord_site_url))
        DeepLinkHelper.openExternalUri(context, uri)
    }

    private fun openPurchasesSupport(context: Context, view: View) {
        val uri = Uri.parse(getString(R.string.purchases_support_url))
        DeepLinkHelper.openExternalUri(context, uri)
    }

    private fun openLegal(context: Context, view: View) {
        val intent = Intent(context, LegalActivity::class.java)
        startActivity(intent)
    }

    private fun logOut(view: View) {
        AnalyticsTracker.track("Logged out")
        AnalyticsTracker.reset()
        // The result and any error of the logout call are both discarded here.
        LoginManager
            .logOut()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(::doNothing, ::ignoreError)
    }

    private fun onFrameLongClick(view: View): Boolean {
        playHeartAnimation()
        return true
    }

    private fun playHeartAnimation() {
        val random = Random()

        // Each long press adds 11 hearts, since 0..10 is inclusive, to the debug frame. Each heart
        // is removed when its own animation set ends.
        for (i in 0..10) {
            val heartView = ImageView(context)

            heartView.setImageResource(R.drawable.ic_heart)
            heartView.setAlpha(0f)
            heartView.setScaleX(0.25f)
            heartView.setScaleY(0.25f)

            debugFrameLayout.addView(heartView)

            // X moves from a start in -30..30 px to an end in -80..80 px. Y is given one value, so
            // the animator starts from the current translation, 0 for a new view, and rises to
            // -60..-160 px. If every random draw were 0.5, X would stay at 0 and Y would go from 0
            // to -110.
            val translateX = ObjectAnimator.ofFloat(heartView, "translationX", 30 - 60 * random.nextFloat(), 80 - 160 * random.nextFloat()).apply { duration = 1000 }
            val translateY = ObjectAnimator.ofFloat(heartView, "translationY", -60f - 100 * random.nextFloat()).apply { duration = 1000 }
            val fadeIn = ObjectAnimator.ofFloat(heartView, "alpha", 0f, 1f).apply { duration = 300 }
            val fadeOut = ObjectAnimator.ofFloat(heartView, "alpha", 1f, 0f).apply { duration = (800 + random.nextInt(200)).toLong() }

            val animatorSet = AnimatorSet()
            // playTogether links the two translations, and playSequentially puts fade-in before
            // fade-out. Nothing links the two pairs, so all start together after the delay. A
            // heart stays visible for 1100..1299 ms, a little past the 1000 ms of movement.
            animatorSet.playTogether(translateX, translateY)
            animatorSet.playSequentially(fadeIn, fadeOut)
            // The delay of 0..1799 ms spreads the hearts out, so the last heart is gone at most
            // about 3.1 s after the press.
            animatorSet.setStartDelay(random.nextInt(1800).toLong())

            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // Removing each heart on end keeps repeated long presses from piling image
                    // views into the frame.
                    debugFrameLayout.removeView(heartView)
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })

            animatorSet.start()
        }
    }

    private fun onOpenDialogClick(view: View) {
        // This dialog only asks for confirmation; the account call runs when its primary button
        // reaches deleteProfile.
        showDialog { DeleteAccountConfirmationDialog() }
    }

    private fun shareLink() {
        AnalyticsTracker.track("Sharing link button tapped")

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_message_subject))
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link_message_body))

        // On Android 5.1 and later the chooser gets an IntentSender, so ShareCompletionHandler
        // receives a broadcast with the event name once a target is chosen. Older versions share
        // without that callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val explicitIntent = Intent(context, ShareCompletionHandler::class.java)
            explicitIntent.putExtra("com.dravafen.igglo.util.ShareCompletionHandler.SHARE_EVENT_NAME", "Sharing link completed")

            // Both share flows use request code 0 and the same component, and Intent matching
            // ignores extras. FLAG_CANCEL_CURRENT therefore replaces any earlier callback, and the
            // current one carries the correct event name.
            // FLAG_MUTABLE lets the chooser fill in the chosen component; Android 12 and later
            // require a mutability flag.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, explicitIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)

            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_link_chooser_title), pendingIntent.intentSender))
        } else {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_link_chooser_title)))
        }
    }

    private fun shareRecommendationLink(recommendationLink: String) {
        AnalyticsTracker.track("Ask for recommendation button tapped")
        val subject = getString(R.string.ask_for_recommendation_message_subject)
        // MessageFormat puts the link in place of {0} in the body. Apostrophes in that string
        // resource are quote characters for MessageFormat and must be doubled to appear.
        val messageTextFormat = MessageFormat(getString(R.string.ask_for_recommendation_message_body))
        val messageText = messageTextFormat.format(arrayOf<Any>(recommendationLink))

        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sendIntent.putExtra(Intent.EXTRA_TEXT, messageText)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val explicitIntent = Intent(context, ShareCompletionHandler::class.java)
            explicitIntent.putExtra("com.dravafen.igglo.util.ShareCompletionHandler.SHARE_EVENT_NAME", "Sharing recommendation link completed")

            val pendingIntent = PendingIntent.getBroadcast(context, 0, explicitIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)

            startActivity(Intent.createChooser(sendIntent, getString(R.string.ask_for_recommendation_chooser_title), pendingIntent.intentSender))
        } else {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.ask_for_recommendation_chooser_title)))
        }
    }

    /**
     * Builds and shows the dialog only when the child fragment manager holds no fragment at all.
     * Otherwise the factory is never called, so any side effect inside it, such as storing
     * recommendationIdToBeDeleted, does not happen.
     */
    private fun showDialog(f: () -> DialogFragment) {
        // Fragments are inserted asynchronously, so check whether another one already exists.
        if (childFragmentManager.fragments.isEmpty()) {
            val dialog = f()
            dialog.showDialogFragment(childFragmentManager)
            // Execute pending transactions so that the check above also sees a dialog shown just now.
            childFragmentManager.executePendingTransactions()
        }
    }

    private fun scrollToCard(card: ExpandableCard) {
        // For example, a toolbar top padding of 80 px and a 16 px margin give 96 px, so a card at
        // y 1200 is scrolled to 1104 with its top just below the toolbar; a collapsed card is then
        // expanded.
        val extraSpaceOnTop = toolbar.paddingTop + resources.getDimensionPixelOffset(R.dimen.activity_vertical_margin)
        scrollView.smoothScrollTo(0, (card.y - extraSpaceOnTop).toInt())

        if (!card.expanded) {
            card.expand(true)
        }
    }

    private fun deleteProfile() {
        // Runs fetchRegistrationStatus and hands the Boolean it emits to onProfileDeleted. Errors
        // go to onDeleteProfileError, which lists reasons for UserRemovalNotPermittedException.
        ProfileManager
            .fetchRegistrationStatus()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(::onProfileDeleted, ::onDeleteProfileError)
    }

    private fun deleteRecommendation() {
        // Uses the stored id. The call is bound to the view lifecycle, so if the view is destroyed
        // before completion its observer is disposed.
        RecommendationRepository
            .deleteRecommendation(recommendationIdToBeDeleted)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe(::onRecommendationDeleted, ::onDeleteRecommendationError)
    }

    private fun openDepositEditor() {
        // Reads the cached current profile. Only YES opens the editor directly; any other value
        // goes through PerformSecureAuthenticationActivity, whose OK result comes back through
        // onActivityResult.
        if (ProfileManager
                .currentProfile
                .securely_authenticated == YesNoUnknown.YES) {
            // User has already been securely authenticated, so proceed as usual
            startActivity(Intent(context, EditDepositActivity::class.java))
        } else {
            // Not yet authenticated, so run security check
            startActivityForResult(Intent(context, PerformSecureAuthenticationActivity::class.java), REQUEST_DEPOSIT)
        }
    }

    private fun shareProfile() {
        // An UNVERIFIED account is logged, tracked and shown an error dialog instead of the share
        // preview.
        if (ProfileManager.currentProfile.status == UserStatus.UNVERIFIED) {
            LogUtil.error(TAG, "Tried to share link to profile, but user status is UNVERIFIED")
            AnalyticsTracker.track("Sharing profile failed: account not validated")
            AlertDialog.Builder(context)
                    .setTitle(R.string.generic_error_title)
                    .setMessage(R.string.profile_share_link_not_validated)
                    .setPositiveButton(android.R.string.ok, { dialogInterface, i -> onNotValidatedDismissed(dialogInterface, i) })
                    .show()
            return
        }

        val context = this.context
        // With no attached context the share preview is not started and no message is shown.
        if (context != null) {
            context.startActivity(Intent(context, ShareProfilePreviewActivity::class.java))
        }
    }

    // region RestAPI callbacks

    private fun onHistoryItemDeleted() {
        LogUtil.debug(TAG, "History item deleted")
    }

    private fun onDeleteHistoryItemError(throwable: Throwable) {
        LogUtil.errorWithThrowable(TAG, "Failed to delete history item", throwable)
        showUpdateFailedSnackbar()
    }

    private fun onHistoryItemUpdated(unit: Unit) {
        LogUtil.debug(TAG, "History item updated")
    }

    private fun onUpdateHistoryItemError(throwable: Throwable) {
        LogUtil.errorWithThrowable(TAG, "Failed to update history item", throwable)
        showUpdateFailedSnackbar()
    }

    private fun onHistoryItemAdded(unit: Unit) {
        LogUtil.debug(TAG, "History item added")
    }

    private fun onAddHistoryItemError(throwable: Throwable) {
        LogUtil.errorWithThrowable(TAG, "Failed to add history item", throwable)
        showUpdateFailedSnackbar()
    }

    private fun onRecommendationDeleted() {
        LogUtil.debug(TAG, "Recommendation deleted")
        AnalyticsTracker.track("Recommendation deleted")
    }

    private fun onDeleteRecommendationError(throwable: Throwable) {
        LogUtil.warningWithThrowable(TAG, "Failed to delete recommendation", throwable)
        AnalyticsTracker.track("Recommendation deletion failed")
        showUpdateFailedSnackbar()
    }

    private fun showUpdateFailedSnackbar() {
        // Several calls are bound to the fragment rather than its view, so their errors can arrive
        // after the view is destroyed; then view is null and no snackbar is shown.
        view?.let {
            Snackbar.make(it, getString(R.string.profile_edit_update_failed), Snackbar.LENGTH_LONG).show()
        }
    }

    private fun onProfileDeleted(profileDeleted: Boolean)
    {
        LogUtil.debug(TAG, "Profile deleted")
        AnalyticsTracker.track("Account deleted")

        // "Account deleted" is tracked for every result emitted. A false result also shows the
        // pending-deletion dialog, while true shows nothing more here.
        if (!profileDeleted) {
            AlertDialog.Builder(context)
                .setTitle(R.string.generic_error_title)
                .setMessage(R.string.delete_account_pending_deletion)
                .setPositiveButton(android.R.string.ok, { dialogInterface, i -> onPendingDeletionDismissed(dialogInterface, i) })
                .show()
        }
    }

    private fun onDeleteProfileError(throwable: Throwable)
    {
        LogUtil.warningWithThrowable(TAG, "Failed to delete profile", throwable)
        AnalyticsTracker.track("Account deletion failed")

        val errorResourceId : Int
        val errorReason : String

        // Gather UserRemovalNotPermittedError reasons if available
        if (throwable is UserRemovalNotPermittedException)
        {
            errorResourceId = R.string.delete_account_prevented_error
            // Maps each reason to its message. This when has no else branch, so it must cover
            // every reason value.
            val errorReasonIds = throwable.reasons.map { when (it) {
                UserRemovalNotPermittedReason.DEPOSIT -> R.string.delete_account_prevented_reason_active_deposit
                UserRemovalNotPermittedReason.RENTAL_INSURANCE -> R.string.delete_account_prevented_reason_active_insurance
                UserRemovalNotPermittedReason.PROPERTY_COMMISSION -> R.string.delete_account_prevented_reason_active_commission
                UserRemovalNotPermittedReason.OFFERED_IN_COMMISSION -> R.string.delete_account_prevented_reason_offered_in_commission
            }}
            val errorReasons = errorReasonIds.map{ getString(it) }
            // Reasons DEPOSIT and RENTAL_INSURANCE give two messages joined by the separator
            // string, and the joined text fills {0} of the prevented-error message; an empty
            // reasons list fills {0} with nothing.
            errorReason = MessageFormat(getString(errorResourceId)).format(arrayOf(errorReasons.joinToString(separator = getString(R.string.delete_account_reason_separator))))
        }
        else
        {
            // Default fallback
            errorResourceId = R.string.delete_account_error_message
            // Any other error shows the general deletion failure text unchanged.
            errorReason = getString(errorResourceId)
        }

        AlertDialog.Builder(context)
            .setTitle(R.string.generic_error_title)
            .setMessage(errorReason)
            .setPositiveButton(android.R.string.ok, { dialogInterface, i -> onDeleteErrorDismissed(dialogInterface, i) })
            .show()
    }

    private fun onUpdateProfileError(throwable: Throwable)
    {
        // A failed profile save is logged and shown with the same snackbar as history failures.
        LogUtil.errorWithThrowable(TAG, "Failed to update profile", throwable)
        showUpdateFailedSnackbar()
    }

    private fun onProfileUpdated(profile: Profile)
    {
        LogUtil.debug(TAG, "Profile updated")
    }

    // endregion
}
