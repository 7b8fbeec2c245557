/*
 * Plays a splash video in a TextureView, or skips it when launched from a push notification, and
 * then sends the user to onboarding or the main screen. On the video path, setupVideoPlayback
 * registers a surface callback that prepares and starts the player; completion, a playback error,
 * a failed prepare and a touch all end in navigateToNextScreen. Push intents from onCreate or
 * onNewIntent go through handlePushIntent, which opens a deep link or queues the notification
 * before navigating. The shared mediaPlayer is released in onDestroy, and isFinishing plus
 * onboardingScheduled stop the many navigation triggers from launching a screen twice.
 */
package com.dravafen.igglo.activity

import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Surface
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.PendingPushNotificationHandler
import com.dravafen.igglo.internals.PendingPushNotificationHandler.PendingPushNotificationInfo
import com.dravafen.igglo.util.LogUtil
import com.uber.autodispose.android.lifecycle.autoDispose
import kotlinx.android.synthetic.main.activity_splash.*
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import app.extensions.DeepLinkHelper
import app.extensions.PrefsManager
import java.util.Locale
import java.util.concurrent.TimeUnit

class SplashActivity : AppCompatActivity() {
  private val logTag = "SplashActivity"

  /**
   * Created with the activity even when the video is skipped, so onDestroy can always release it.
   */
  private var mediaPlayer: MediaPlayer = MediaPlayer()

  private val delayMillis = 1000L

  /**
   * Set once the delayed onboarding launch is queued, because isFinishing stays false during that
   * one-second wait.
   */
  private var onboardingScheduled = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)

    // A push launch never gives the player a data source or surface; the player is only released
    // later.
    if (intent.hasExtra("push_type")) {
      LogUtil.debug(logTag, "Intent has push notification data. Skipping video.")
      handlePushIntent()
    } else {
      setupVideoPlayback()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    mediaPlayer.release()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent lets handlePushIntent read the new notification's extras rather
    // than the launch intent's.
    setIntent(intent)
    handlePushIntent()
  }

  private fun handlePushIntent() {
    if (isFinishing) return

    if (intent.hasExtra("push_type")) {
      val pendingPushNotificationInfo = PendingPushNotificationInfo(intent)

      // The link!! below relies on link being non-null whenever isNavigable is true.
      if (pendingPushNotificationInfo.isNavigable) {
        LogUtil.debug(logTag, "Handling notification tap as deep link")

        DeepLinkHelper.handleUri(
          this,
          pendingPushNotificationInfo.link!!,
          false,
          true
        ).let { handled -> if (!handled) navigateToNextScreen() }
      } else {
        LogUtil.debug(logTag, "handlePushMessage intent type=${pendingPushNotificationInfo.type}")
        // Non-navigable notifications are queued for later handling, not acted on here.
        PendingPushNotificationHandler.add(pendingPushNotificationInfo)

        navigateToNextScreen()
      }
    } else {
      navigateToNextScreen()
    }
  }

  private fun setupVideoPlayback() {
    mediaPlayer.setOnCompletionListener { navigateToNextScreen() }
    // The extra code names the failure; codes not in the when keep "Unknown error!".
    mediaPlayer.setOnErrorListener { _, _, extra ->
      var errorDescription = "Unknown error!"

      when (extra) {
        MediaPlayer.MEDIA_ERROR_IO -> errorDescription = "MEDIA_ERROR_IO"
        MediaPlayer.MEDIA_ERROR_MALFORMED -> errorDescription = "MEDIA_ERROR_MALFORMED"
        MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> errorDescription = "MEDIA_ERROR_UNSUPPORTED"
        MediaPlayer.MEDIA_ERROR_TIMED_OUT -> errorDescription = "MEDIA_ERROR_TIMED_OUT"
      }

      LogUtil.debug(logTag, "Error: $errorDescription")
      navigateToNextScreen()

      // Returning false makes MediaPlayer also call the completion listener, so
      // navigateToNextScreen runs again and its guard ignores the repeat.
      false
    }

    splashVideoView.surfaceTextureListener =
      object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
          // The surface is normally available only after onCreate returns, so the data source set
          // at the end of setupVideoPlayback is already in place when prepare runs.
          mediaPlayer.setSurface(Surface(surfaceTexture))

          try {
            mediaPlayer.prepare()
            mediaPlayer.start()
          } catch (e: IllegalStateException) {
            // prepare throws IllegalStateException if the player has no data source or is in the
            // wrong state; the splash is then skipped.
            navigateToNextScreen()
          }

          updateVideoTransform()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
          updateVideoTransform()
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
          // Returning true lets the TextureView release the SurfaceTexture itself.
          return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
      }

    // Any touch skips the rest of the video.
    splashVideoView.setOnTouchListener { _, _ ->
      navigateToNextScreen()
      true
    }
    splashVideoView.requestFocus()

    val videoResourceId = pickSplashVideo()
    val afd: AssetFileDescriptor = resources.openRawResourceFd(videoResourceId)
    mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
    afd.close()
  }

  // The 60 fps clip is used only if an AVC decoder with High profile supports 1080p at 60 fps
  fun pickSplashVideo(): Int {
    val mediaCodecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)

    val codecInfos = mediaCodecList.codecInfos

    // Codecs are checked in list order; the first one that passes every check wins.
    for (codecInfo in codecInfos) {
      val codecType: String? = codecInfo.supportedTypes.firstOrNull { type ->
        type.toLowerCase(Locale.US).let { it == "video/avc" || it == "video/H264" }
      }

      if (codecType != null) {
        val codecCaps = codecInfo.getCapabilitiesForType(codecType)
        val videoCaps = codecCaps?.videoCapabilities
        if (videoCaps != null) {
          val clipLevel = codecCaps.profileLevels.firstOrNull { level ->
            level.profile >= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
          }

          if (clipLevel != null) {
            // Size is checked first because getSupportedFrameRatesFor throws
            // IllegalArgumentException for an unsupported size.
            if (videoCaps.isSizeSupported(1920, 1080) &&
              videoCaps.getSupportedFrameRatesFor(1920, 1080).contains(60.0)
            ) {
              return R.raw.splash_60fps_rot90
            }
          }
        }
      }
    }

    return R.raw.splash_30fps_rot90_main_31
  }

  // Rotates the video by -90 degrees around the view's center and scales it to cover the view
  fun updateVideoTransform() {
    val viewWidth = splashVideoView.width
    val viewHeight = splashVideoView.height
    val videoWidth = mediaPlayer.videoWidth
    val videoHeight = mediaPlayer.videoHeight
    // Before layout or before prepare, a dimension is zero and the transform is left unchanged.
    if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
      return
    }

    val viewAspectRatio = viewWidth.toFloat() / viewHeight
    // This is the video's height over its width, so it matches the view's width over height once
    // the frame is rotated.
    val videoAspectRatio = videoHeight.toFloat() / videoWidth
    val aspectRatioDiff = if (viewAspectRatio > videoAspectRatio)
      viewAspectRatio / videoAspectRatio
    else
      videoAspectRatio / viewAspectRatio
    val scaleX = aspectRatioDiff
    var scaleY = 1f

    val center = PointF(viewWidth.toFloat() / 2f, viewHeight.toFloat() / 2f)
    val transform = Matrix()
    transform.setTranslate(-center.x, -center.y)
    val postScaleY = viewAspectRatio
    transform.postScale(scaleY, postScaleY)
    transform.postRotate(-90f)
    // Example: a 1080x1920 view and a 1920x1080 video give both ratios 0.5625, scaleX 1 and scaleY
    // about 1.78, so the corner (540, 960) relative to the center maps to (540, -960) and the
    // rotated frame exactly fills the view.
    scaleY = scaleX / videoAspectRatio
    transform.postScale(scaleX, scaleY)
    transform.postTranslate(center.x, center.y)
    splashVideoView.setTransform(transform)
  }

  private fun navigateToNextScreen() {
    if (isFinishing || onboardingScheduled) return

    if (!PrefsManager.getBoolean("com.dravafen.igglo.activity.OnboardingActivity.ONBOARDING_SHOWN", false)) {
      onboardingScheduled = true
      // The timer posts to the main thread, and autoDispose cancels it if the activity is
      // destroyed first.
      Single.timer(delayMillis, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
          .autoDispose(this, Lifecycle.Event.ON_DESTROY)
          .subscribe(
              {
                startActivity(Intent(this, OnboardingActivity::class.java))
                finish()
              },
              { LogUtil.error(logTag, "Failed to launch OnboardingActivity!") }
          )
    } else {
      val mainActivityIntent = Intent(this, MainActivity::class.java)

      try {
        // stop throws IllegalStateException if the player was never prepared, as on the push path.
        mediaPlayer.stop()
      } catch (e: IllegalStateException) {
        LogUtil.debug(logTag, "Player was not playing, nothing to stop.")
      }

      // Hands the current frame and its transform to MainActivity before this activity finishes.
      MainActivity.setSharedBitmap(splashVideoView.bitmap)
      MainActivity.setSharedMatrix(splashVideoView.getTransform(null))

      mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
      mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      startActivity(mainActivityIntent)
      finish()

      // Zero resources suppress the exit animation, together with FLAG_ACTIVITY_NO_ANIMATION on
      // the launch.
      overridePendingTransition(0, 0)
    }
  }
}
