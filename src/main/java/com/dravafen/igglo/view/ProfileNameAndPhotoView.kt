/*
 * Shows the current profile's photo, name with optional age, and completeness as a percentage
 * label and progress bar, all read from ProfileManager.currentProfile. Construction inflates the
 * layout and binds once, or fills sample values when the layout editor renders it.
 * subscribeProfile then rebinds on the main thread whenever the profile subject or the history
 * item list emits, skipping Profile.EMPTY, and unsubscribe stops that. Tapping the photo opens the
 * profile screen when a user token exists and the login screen otherwise, while the share button
 * forwards to onShareButtonClicked.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.extensions.HistoryRepository
import app.extensions.LoginManager
import app.extensions.ProfileManager
import app.extensions.calculateAge
import app.extensions.completenessPercent
import com.facebook.drawee.view.SimpleDraweeView
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.LoginActivity
import com.dravafen.igglo.activity.ProfileActivity
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.util.LogUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import java.util.Locale

class ProfileNameAndPhotoView constructor(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    private val logTag = "ProfileAndPhoto"

    private var shareButtonListener: (() -> Unit)? = null
    private var subscription: Disposable? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.profile_item_name_and_photo, this, true)

        // The completion label is lowercased with the device's default locale, so casing follows
        // the user's language rules.
        findViewById<TextView>(R.id.profile_name_and_photo_completion)?.text = resources.getString(R.string.profile_view_profile_completion).lowercase(Locale.getDefault())
        findViewById<ImageButton>(R.id.profile_name_and_photo_photo)
            .setOnClickListener {
                // The token check runs at tap time, so logging in or out after construction
                // changes where the photo leads.
                if (LoginManager.hasUserToken()) {
                    context.startActivity(
                            Intent(context, ProfileActivity::class.java).apply {
                                putExtra("com.dravafen.igglo.ProfileEditActivity.withEmailRegistering", false)
                            })
                } else {
                    context.startActivity(Intent(context, LoginActivity::class.java))
                }
            }

        // isInEditMode is true only when the layout editor renders the view, and there sample
        // values replace the ProfileManager lookup.
        if (!isInEditMode) {
            bindProfileData()
        } else {
            showPlaceholderData()
        }

        findViewById<Button>(R.id.profile_name_and_photo_send_profile_button).setOnClickListener {
            invokeShareCallback()
        }

    }

    /**
     * Read-write access to the share callback; null leaves the share button doing nothing.
     */
    var onShareButtonClicked: (() -> Unit)?
        get() = shareButtonListener
        set(value) {
            shareButtonListener = value
        }

    private fun invokeShareCallback() {
        shareButtonListener?.invoke()
    }


    /**
     * Passed to the subscription chain. Returns false only for Profile.EMPTY.
     */
    private fun isNotEmptyProfile(profile: Profile): Boolean {
        return profile != Profile.EMPTY
    }

    /**
     * The emitted profile is not used; bindProfileData rereads ProfileManager.currentProfile, so
     * the view shows whatever that holds when the event reaches the main thread.
     */
    private fun refreshOnProfileChange(profile: Profile) {
        bindProfileData()
    }

    private fun logProfileError(e: Throwable) {
        LogUtil.errorWithThrowable(logTag, "ProfileAboutMe onCurrentChanged error", e)
    }

    // Sample content shown in the layout editor
    private fun showPlaceholderData() {
        findViewById<SimpleDraweeView>(R.id.profile_name_and_photo_image)?.setImageResource(R.drawable.profile_image_selector_placeholder)
        findViewById<CustomEllipsizedTextView>(R.id.profile_name_and_photo_user_name_and_age)
            ?.preEllipsisText = "Emili Lönneberga"
        findViewById<CustomEllipsizedTextView>(R.id.profile_name_and_photo_user_name_and_age)
            ?.postEllipsisText = ", 28"
        findViewById<TextView>(R.id.profile_name_and_photo_completion_number)?.text = "70%"

    }


    private fun bindProfileData() {
        val profile = ProfileManager.currentProfile
        findViewById<SimpleDraweeView>(R.id.profile_name_and_photo_image)?.setImageURI(profile.image, null)
        findViewById<CustomEllipsizedTextView>(R.id.profile_name_and_photo_user_name_and_age)
            ?.preEllipsisText = profile.name
        findViewById<CustomEllipsizedTextView>(R.id.profile_name_and_photo_user_name_and_age)
            ?.postEllipsisText = profile.calculateAge()?.let { ", $it" } ?: ""
        findViewById<TextView>(R.id.profile_name_and_photo_completion_number)?.text = "${profile.completenessPercent()}%"
        // Max is set to 100 before progress, so a completeness of 70 fills 70 percent of the bar,
        // matching the "70%" label.
        findViewById<RoundCornerProgressBar>(R.id.profile_name_and_photo_progress_bar)?.max = 100F
        findViewById<RoundCornerProgressBar>(R.id.profile_name_and_photo_progress_bar)?.progress = profile.completenessPercent().toFloat()

    }

    // Rebinds whenever the current profile or the item list emits
    fun subscribeProfile() {
        // combineLatest emits only after both sources have produced a value, then on each later
        // emission of either. Binding touches views, hence observeOn the main thread. After an
        // error is logged the stream is finished, so no more rebinds occur until subscribeProfile
        // is called again.
        subscription = Observable.combineLatest(
            ProfileManager.profileResourceSubject,
            HistoryRepository.itemsObservable,
            CombinedProfileSelector<Profile, List<*>, Profile>()
        ).filter(
            this::isNotEmptyProfile).observeOn(AndroidSchedulers.mainThread()).subscribe(this::refreshOnProfileChange, this::logProfileError)
    }

    /**
     * Passes the profile through and ignores the item list, so history emissions act only as a
     * rebind trigger.
     */
    private class CombinedProfileSelector<T1 : Any, T2 : Any, R : Any> : BiFunction<T1, T2, R> {
        override fun apply(t1: T1, t2: T2): R {
            // return the most recent profile
            return t1 as R
        }
    }

    fun unsubscribe() {
        subscription?.dispose()
        // Clearing the field after disposing makes a second unsubscribe do nothing.
        subscription = null
    }
}
