/*
 * Runs a paged form for creating or editing the user's profile, and then saves it. The activity
 * holds a working copy in `profile` that the pages edit. On rotation, that copy survives as JSON
 * in saved state. Each `run()` call moves the pager forward, and the last call saves through
 * `ProfileManager`: `registerAnonymous` creates a profile and `saveProfileDiff` updates one. If a
 * cropped and scaled picture is waiting, it is uploaded after the save. A picked image goes
 * through the crop screen and is scaled, and its Uri reaches the pages through `observeUri`. The
 * shared `saveInProgress` flag lives in a `ProfileManager` relay, so the form can show progress
 * and a second save is refused.
 */
package com.dravafen.igglo.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dravafen.igglo.R
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.util.LocalImageDecoder
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.loadBytes
import com.dravafen.igglo.util.firstReferringParamsAsTraits
import com.dravafen.igglo.view.ProfileScreenToolbar
import com.dravafen.igglo.view.ViewPagerWithSwipeControl
import com.squareup.moshi.JsonDataException
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.CompletableSubscribeProxy
import com.uber.autodispose.SingleSubscribeProxy
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import app.dialog.AccountCreatedDialog
import app.dialog.DiscardChangesDialog
import app.dialog.FullscreenDialog
import app.dialog.ProfileSavedDialog
import app.dialog.ReferrerRewardFailedDialog
import app.dialog.ReferrerRewardSuccessDialog
import app.extensions.AnalyticsTracker
import app.extensions.CampaignManager
import app.extensions.LoginManager
import app.extensions.PrefsManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import app.extensions.retryCompletableWithResId
import app.extensions.retryObservableWithResId
import com.jakewharton.rxrelay2.BehaviorRelay
import io.branch.referral.Branch
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import me.relex.circleindicator.CircleIndicator
import app.profile.PersonalDetailsFragment
import app.profile.ProfileFragment
import app.profile.ProfileHolder
import app.profile.ProfileNameFragment
import app.profile.ProfileRegWithEmailFragment
import app.profile.Refreshable
import app.profile.UriProvider
import app.profile.showDialogFragment
import state.instanceState
import state.restoreInstanceState
import state.saveInstanceState

/**
 * Hosts the profile pages, which see it as `ProfileHolder` (the working profile), `Refreshable`
 * (the next step) and `UriProvider` (the current picture). It also receives the results of the
 * full-screen dialogs it opens.
 */
class ProfileActivity : BaseActivity(), ProfileHolder, Refreshable, UriProvider,
        FullscreenDialog.Listener {

    private val logTag = "ProfileActivity"
    override fun getTag() = logTag
    override fun isNotificationPopupsEnabled() = true

    /**
     * Starts as the manager's current profile and is replaced by edited copies. `onBackPressed`
     * and `saveProfile` compare it against `ProfileManager.currentProfile` to detect unsaved
     * changes.
     */
    override var profile: Profile = ProfileManager.currentProfile

    /**
     * An empty string means no picked image is waiting for the storage permission. A non-empty
     * value is parsed back into a Uri in `onRequestPermissionsResult`.
     */
    private var mCropImageUri by instanceState("")

    /**
     * Recomputed by each `saveProfile` call. It is kept in saved state so that `onProfileSaved`
     * still knows whether an account was created after the activity is recreated.
     */
    private var creatingNewProfile by instanceState(false)
    private var withEmailRegistering = false

    /**
     * A `BehaviorRelay` replays its latest Uri to each new subscriber, so pages created later
     * still receive the current picture.
     */
    private val uriRelay: BehaviorRelay<Uri> = BehaviorRelay.create()
    override val observeUri: Observable<Uri> = uriRelay

    /**
     * Written only in `onSaveInstanceState`. It is non-empty only when the activity is recreated
     * after a save.
     */
    private var profileJson by instanceState("")

    /**
     * With this behaviour, only the visible page is resumed. Page indexes are shifted by one when
     * email registration adds a first page. For example, with email registration, items 0, 1 and 2
     * map to -1, 0 and 1: the email, name and personal-details pages. Without it, items 0 and 1
     * map to the name and details pages.
     */
    private val pagerAdapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(i: Int): Fragment {
            val fragment = when (i - if (withEmailRegistering) 1 else 0) {
                -1 -> ProfileRegWithEmailFragment()
                0 -> ProfileNameFragment()
                1 -> PersonalDetailsFragment()
                else -> ProfileFragment()
            }
            // Every page receives the same flag in its arguments, so it can adapt to the
            // email-registration flow.
            fragment.arguments = Bundle().apply {
                putBoolean("com.dravafen.igglo.ProfileEditActivity.withEmailRegistering", withEmailRegistering)
            }
            return fragment
        }

        override fun getCount() = if (withEmailRegistering) 3 else 2
    }

    /**
     * The order matters here. Saved state is restored first so that `profileJson` holds its value,
     * and the flag is set before the adapter is attached because `getCount` reads it.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        restoreInstanceState(this, bundle)

        if (!profileJson.isEmpty()) {
            try {
                // If the adapter is missing or parsing yields null, `profile` keeps the manager's
                // current profile. Only `JsonDataException` is caught here.
                profile = RestClient.moshiConverter.adapter(Profile::class.java)?.fromJson(profileJson)
                        ?: profile
            } catch (e: JsonDataException) {
                LogUtil.warningWithThrowable(logTag, "profileJson parsing failed", e)
            }
        }

        // This flag is read again from the intent on every create and is not kept in saved state.
        // It is set before the adapter is attached because getCount depends on it.
        withEmailRegistering = intent.getBooleanExtra("com.dravafen.igglo.ProfileEditActivity.withEmailRegistering", false)
        setContentView(R.layout.activity_profile)

        // Seeds the relay before the pages attach, so each page starts with the profile's existing
        // image.
        uriRelay.accept(profile.image)
        findViewById<ViewPagerWithSwipeControl>(R.id.profile_view_pager).adapter = pagerAdapter
        // The dots indicator follows the same pager that the adapter fills.
        findViewById<CircleIndicator>(R.id.profile_page_indicator).setViewPager(findViewById<ViewPagerWithSwipeControl>(R.id.profile_view_pager))

        findViewById<ProfileScreenToolbar>(R.id.profile_toolbar).findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Handles two request codes: the image picker, which leads to cropping, and the crop screen,
     * which leads to scaling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            val imageUri = CropImage.getPickImageResultUri(this, data)
            // When the permission is required, the Uri is kept in saved state and cropping waits
            // for the permission result. Otherwise cropping starts at once.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                mCropImageUri = imageUri.toString()
                // Runtime permission requests exist only from API 23. Below that, the Uri is
                // stored but no request is made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION)
                }
            } else {
                startCropImage(imageUri)
            }
        }

        // Cropping finishes either with a Uri to scale or with an error that is only logged. Any
        // other result code, such as a cancel, is ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            when (resultCode) {
                RESULT_OK -> {
                    // A successful crop always carries the cropped image's Uri
                    val resultUri = result.uri!!
                    scaleLocalImage(resultUri)
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE ->
                    LogUtil.errorWithThrowable(logTag, "onActivityResult: cropping returned error", result.error!!)
            }
        }
    }

    /**
     * On the first page, going back either asks before discarding changes or leaves directly. On
     * any later page it steps back one page; for example, from item 2 to item 1.
     */
    override fun onBackPressed() {
        if (findViewById<ViewPagerWithSwipeControl>(R.id.profile_view_pager).currentItem == 0) {
            if (profile.hasChangedFrom(ProfileManager.currentProfile)) {
                DiscardChangesDialog().showDialogFragment(supportFragmentManager)
            } else {
                super.onBackPressed()
            }
        } else {
            hideKeyboard()
            findViewById<ViewPagerWithSwipeControl>(R.id.profile_view_pager).setCurrentItem(findViewById<ViewPagerWithSwipeControl>(R.id.profile_view_pager).currentItem - 1, true)
        }
    }

    /**
     * Dismissing `DiscardChangesDialog` does nothing here, because its choice is handled in
     * `onButtonClick`. Every other dialog, including the reward dialogs, finishes the activity
     * with `RESULT_OK`.
     */
    override fun onDialogDismissed(dialog: FullscreenDialog) {
        when (dialog) {
            is AccountCreatedDialog -> {
                // Exactly one action runs. Without a campaign the activity finishes at once;
                // otherwise the reward dialog finishes it when dismissed.
                CampaignManager.claimCampaign(activity = this,
                        lifecycle = this,
                        successAction = { campaign ->
                            ReferrerRewardSuccessDialog()
                                    .withCampaign(campaign)
                                    .showDialogFragment(supportFragmentManager)
                        },
                        errorAction = { campaign ->
                            ReferrerRewardFailedDialog()
                                    .withCampaign(campaign)
                                    .showDialogFragment(supportFragmentManager)
                        },
                        noCampaignAction = {
                            setResult(RESULT_OK)
                            finish()
                        }
                )
            }
            is DiscardChangesDialog -> {
            }
            else -> {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun onButtonClick(dialog: FullscreenDialog, button: FullscreenDialog.ButtonType) {
        when (dialog) {
            is DiscardChangesDialog ->
                when (button) {
                    // Calls the superclass directly, bypassing this class's override, so the
                    // discard dialog is not shown again and the activity leaves.
                    FullscreenDialog.ButtonType.PRIMARY_BUTTON -> super.onBackPressed()
                    else -> {
                    }
                }
        }
    }

    /**
     * Moves the form to its next step. For example, with email registering the count is 3: from
     * item 2, `nextItem` is 3, which is not below 3, so the profile is saved instead.
     */
    override fun run() {
        hideKeyboard()
        val nextItem = findViewById<ViewPagerWithSwipeControl>(R.id.profile_view_pager).currentItem + 1
        if (nextItem < pagerAdapter.count) {
            findViewById<ViewPagerWithSwipeControl>(R.id.profile_view_pager).setCurrentItem(nextItem, true)
        } else {
            saveProfile()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION) {
            // `getOrNull(0)` yields null for an empty result array, which counts as denied. An
            // empty stored Uri also leads to the cancel toast.
            if (mCropImageUri.isNotEmpty()
                    && grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                startCropImage(Uri.parse(mCropImageUri))
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // This must run before saveInstanceState, or the edited profile would not be written. If no
        // adapter is found, "" is stored, and onCreate skips it.
        profileJson = RestClient.moshiConverter.adapter(Profile::class.java)?.toJson(profile) ?: ""
        saveInstanceState(this, outState)
    }

    /**
     * Callbacks are disposed on `ON_DESTROY` and never run after it, so the shared flag is cleared
     * here. Otherwise it would stay true for the next instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        saveInProgress = false
    }

    /**
     * Forces an oval, fixed 1:1 crop. The result comes back to `onActivityResult` under
     * `CROP_IMAGE_ACTIVITY_REQUEST_CODE`.
     */
    private fun startCropImage(uri: Uri) {
        CropImage
                .activity(uri)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .setAspectRatio(1, 1)
                .start(this)
    }

    /**
     * Runs after both the profile and any pending image are stored. It identifies the user to
     * analytics, adds referral traits when they arrive, and then shows a dialog or finishes.
     */
    private fun onProfileSaved() {
        saveInProgress = false
        LoginManager.userId?.let { userId ->
            AnalyticsTracker.identify(userId)
            // The referral parameters arrive asynchronously and are sent as extra traits. A
            // failure is only logged and does not affect the save.
            Branch.getInstance(this)
                    .firstReferringParamsAsTraits()
                    .autoDisposable(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe({ traits -> AnalyticsTracker.identify(userId, traits) },
                            { e -> LogUtil.warningWithThrowable(logTag, "Error getting first referring params", e) })
        }

        if (creatingNewProfile) {
            LogUtil.debug(logTag, "Account created")
        } else {
            LogUtil.debug(logTag, "Profile updated")
        }
        // When the intent's extra is true, the activity finishes at once with `RESULT_OK`.
        // Otherwise a dialog is shown, and `onDialogDismissed` finishes the activity later.
        if (!hasNoPendingAction()) {
            if (creatingNewProfile) {
                AccountCreatedDialog()
                        .withEmailValidationPending(withEmailRegistering)
                        .showDialogFragment(supportFragmentManager)
            } else {
                ProfileSavedDialog().showDialogFragment(supportFragmentManager)
            }
        } else {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Reads the intent extra. It is false when the extra is absent.
     */
    private fun hasNoPendingAction() = intent.getBooleanExtra("com.dravafen.igglo.activity.SIGNING_UP_TO_ADD_CIRCLE", false)

    /**
     * Wraps the upload so the user can retry with an error message. On success, it marks the
     * current profile's upload as done, refreshes the profile in the background while ignoring the
     * outcome, and completes the save. On failure, it finishes with `RESULT_CANCELED`.
     */
    private fun uploadProfileImage(bytes: ByteArray) {
        ProfileManager.uploadProfileImage(bytes)
                .retryObservableWithResId(context = this,
                        operationStringId = R.string.profile_uploading_profile_image_failed_text)
                .observeOn(AndroidSchedulers.mainThread())
                .autoDisposable(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ result ->
                    LogUtil.debug(logTag, "Image Uploaded: `$result`")
                    // Based on the working copy, so the manager's profile also gets the user's
                    // edits with `image_upload_pending` cleared.
                    ProfileManager.currentProfile = profile.copy(image_upload_pending = false)
                    ProfileManager
                            .refreshProfile()
                            .autoDisposable(this, Lifecycle.Event.ON_DESTROY)
                            .subscribe({ }, {})
                    onProfileSaved()
                    saveInProgress = false
                }, { e ->
                    LogUtil.error(logTag, "Failed to upload the image: $e")
                    saveInProgress = false
                    setResult(RESULT_CANCELED)
                    finish()
                })
    }

    /**
     * Reads the bytes behind `profile.image` and hands them to the upload. If loading fails, a
     * dialog offers to retry this step.
     */
    private fun fetchAndUploadProfileImage() {
        LogUtil.debug(logTag, "fetchAndUploadProfileImage ${profile.image}")
        loadBytes(profile.image)
                .observeOn(AndroidSchedulers.mainThread())
                .autoDisposable(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ bytes ->
                    uploadProfileImage(bytes)
                }, { e ->
                    showImageLoadFailedDialog()
                })
    }

    private fun showImageLoadFailedDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.profile_failed_to_load_new_profile_image_error_title)
                .setMessage(R.string.profile_failed_to_load_new_profile_image_error_text)
                .setPositiveButton(R.string.generic_button_retry) { _, _ ->
                    fetchAndUploadProfileImage()
                }
                .setNegativeButton(R.string.generic_button_cancel) { _, _ -> }
                .show()
        // The save has stopped waiting on the image, so the shared flag is cleared. Choosing retry
        // sets nothing, and `fetchAndUploadProfileImage` runs again directly.
        saveInProgress = false
    }

    private fun saveProfile() {
      // saveInProgress is set before the request and cleared on every end path, which keeps a
      // second run() from sending a duplicate request.
      if (saveInProgress) {
          LogUtil.warning(logTag, "saveProfile: Profile update already in progress!")
          return
      }
      val profileBeforeChanges = ProfileManager.currentProfile
      // No user token means no account exists yet, so the save creates an account instead of
      // updating one.
      creatingNewProfile = !LoginManager.hasUserToken()
      // An existing account with an unchanged profile finishes without a request and without
      // setting a result. A new profile is always sent, even when nothing was edited.
      if (profileBeforeChanges == profile && !creatingNewProfile) {
          finish()
          return
      }
      saveInProgress = true

     if (withEmailRegistering) {
         // The email is stored in preferences only in the email-registration flow.
         PrefsManager.putString("com.dravafen.igglo.ProfileManager.email", profile.email)
     }
      // Both paths are reduced to a `Completable`, so they share the same retry, threading and
      // lifecycle binding below.
      val transaction: Completable
      if (creatingNewProfile) {
          LogUtil.debug(logTag, "createOnlineProfile")
          transaction = ProfileManager.registerAnonymous(profile).ignoreElement()
      } else {
          LogUtil.debug(logTag, "updateOnlineProfile")
          transaction = ProfileManager.saveProfileDiff(profile).ignoreElement()
      }
      // The retry wrapper shows a create or update failure message, depending on which request
      // runs.
      transaction.retryCompletableWithResId(
              context = this@ProfileActivity,
              operationStringId = if (creatingNewProfile)
                  R.string.profile_failed_to_create_profile
              else
                  R.string.profile_failed_to_update_profile)
              .observeOn(AndroidSchedulers.mainThread())
              .autoDisposable(this@ProfileActivity, Lifecycle.Event.ON_DESTROY)
              .subscribe({
                  LogUtil.debug(logTag,
                          "profile.image=${profile.image}" +
                                  " profile.image_upload_pending=${profile.image_upload_pending}")
                  // A pending image is uploaded only after the profile request succeeds.
                  // `onProfileSaved` then runs from the upload's success callback.
                  if (profile.image_upload_pending) {
                      // now upload fetched image
                      fetchAndUploadProfileImage()
                  } else {
                      onProfileSaved()
                  }

              }, {
                  e ->
                  LogUtil.errorWithThrowable(logTag, "saveProfile onError", e)
                  // Clears the flag and finishes with `RESULT_CANCELED`, so the caller sees that
                  // the save failed.
                  saveInProgress = false
                  setResult(RESULT_CANCELED)
                  finish()
              })
  }

    /**
     * Scales the cropped image with a size argument of 512. On success, it publishes the scaled
     * Uri to the pages and marks an upload as pending for the next save.
     */
    private fun scaleLocalImage(uri: Uri) {
        LogUtil.debug(logTag, "scaleLocalImage $uri")

        LocalImageDecoder.scaleUriLazily(uri, 512)
                .observeOn(AndroidSchedulers.mainThread())
                .autoDisposable(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                            uri ->
                            uriRelay.accept(uri)
                            profile = profile.copy(image_upload_pending = true)
                        },
                        {
                            // Clears the shared flag and tells the user that the picture could not
                            // be loaded. The profile stays unchanged.
                            error ->
                            saveInProgress = false
                            LogUtil.errorWithThrowable(logTag, "Failed to load and scale local image", error)
                            AlertDialog.Builder(this)
                                    .setTitle(R.string.profile_failed_to_load_new_profile_image_error_title)
                                    .setMessage(R.string.profile_failed_to_load_new_profile_image_error_text)
                                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                                    .show()
                        })
    }

    /**
     * Binds to the given end event, such as ON_DESTROY, so that the request outlives a pause.
     */
    private fun Completable.autoDisposable(lifecycleOwner: LifecycleOwner, untilEvent: Lifecycle.Event): CompletableSubscribeProxy =
            `as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(lifecycleOwner, untilEvent)))

    /**
     * With a null event, AutoDispose picks the matching end event from the current lifecycle
     * state. Otherwise the stream is disposed at the given event.
     */
    private fun <T> Single<T>.autoDisposable(lifecycleOwner: LifecycleOwner, untilEvent: Lifecycle.Event?): SingleSubscribeProxy<T> =
            if (untilEvent == null) {
                `as`(AutoDispose.autoDisposable<T>(AndroidLifecycleScopeProvider.from(lifecycleOwner)))
            } else {
                `as`(AutoDispose.autoDisposable<T>(AndroidLifecycleScopeProvider.from(lifecycleOwner, untilEvent)))
            }

    companion object {
        /**
         * Keeps the permission result apart from other requests in `onRequestPermissionsResult`.
         */
        private const val REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION = 201

        /**
         * True while a profile save or image upload runs, in any instance; the form's button shows
         * it through ProfileManager.updateInProgressObservable.
         */
        private var saveInProgress: Boolean
            get() = ProfileManager.updateInProgressObservable.value ?: false
            set(value) = ProfileManager.updateInProgressObservable.accept(value)
    }
}
