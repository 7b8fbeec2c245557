/*
 * Full-screen viewer that shows one photo at a time from a list of URIs passed in the launch
 * intent, with left and right buttons that step through the list and wrap around at either end.
 * Every touch on the screen passes through a gesture detector, and a single tap toggles immersive
 * mode on the photo view. Whenever the system bars become visible, a 2.5-second timer hides them
 * again. Showing or hiding the bars by hand cancels any pending timer, and both the timer and the
 * visibility subscription are disposed at ON_DESTROY.
 */
package com.dravafen.igglo.activity

import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.view.setGone
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import me.relex.photodraweeview.PhotoDraweeView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import com.jakewharton.rxbinding3.view.systemUiVisibilityChanges
import java.util.concurrent.TimeUnit

class PhotoViewActivity : BaseActivity() {

    override fun getScreenName() = "Photo View"
    override fun getScreenCategory() = "Main"

    companion object {
        const val PHOTO_URIS_EXTRA = "com.dravafen.igglo.PhotoViewActivity.PhotoUris"
        const val INITIAL_POSITION_EXTRA = "com.dravafen.igglo.PhotoViewActivity.InitialPhoto"
    }

    private lateinit var photoUris: List<Uri>
    private var currentPosition = 0

    private lateinit var tapDetector: GestureDetector
    private var hideTimer: Disposable? = null

    /**
     * The bars count as visible exactly when the FULLSCREEN flag is clear, which is what
     * showSystemUi leaves and hideSystemUi sets.
     */
    private val isSystemUiVisible get() = photoView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0

    private val photoView get() = findViewById<PhotoDraweeView>(R.id.photo)

    /**
     * Touches reach the detector before any child view can consume them, so a tap toggles the bars
     * even over the photo view; the detector's result is ignored.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        tapDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Disposing the old timer first keeps at most one hide pending; the completion callback clears
     * the field once it has fired.
     */
    private fun startHideTimer() {
        hideTimer?.dispose()

        hideTimer =
                Observable.timer(2500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                        .subscribe({ hideSystemUi() }, {}, { this.hideTimer = null })
    }

    private fun showSystemUi() {
        hideTimer?.dispose()
        hideTimer = null

        // The layout flags are kept in both states so the content is laid out the same whether the
        // bars are shown or hidden.
        photoView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }

    private fun hideSystemUi() {
        hideTimer?.dispose()
        hideTimer = null

        // With plain IMMERSIVE, an edge swipe brings the bars back and fires a visibility change,
        // which restarts the auto-hide timer.
        photoView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so negatives are shifted up: with 3 photos, -1 %
     * 3 = -1 becomes 2, and 3 % 3 gives 0.
     */
    private fun setCurrentPosition(position: Int) {
        val p = position % photoUris.size

        currentPosition = if (p < 0) p + photoUris.size else p
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra yields an empty list.
        photoUris = intent.getParcelableArrayListExtra<Uri>(PHOTO_URIS_EXTRA)?.toList() ?: listOf()

        setCurrentPosition(intent.getIntExtra(INITIAL_POSITION_EXTRA, 0))

        setContentView(R.layout.activity_view_photo)

        photoView.setPhotoUri(photoUris[currentPosition], this)

        // With fewer than two photos there is nowhere to step, so both arrows are hidden.
        if (photoUris.size < 2) {
            findViewById<ImageButton>(R.id.scroll_to_left).setGone(true)
            findViewById<ImageButton>(R.id.scroll_to_right).setGone(true)
        } else {
            findViewById<ImageButton>(R.id.scroll_to_left).setOnClickListener {
                setCurrentPosition(currentPosition - 1)
                photoView.setPhotoUri(photoUris[currentPosition], this)
            }

            findViewById<ImageButton>(R.id.scroll_to_right).setOnClickListener {
                setCurrentPosition(currentPosition + 1)
                photoView.setPhotoUri(photoUris[currentPosition], this)
            }
        }

        tapDetector = GestureDetector(this, object : GestureDetector.OnGestureListener {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float) = false

            override fun onShowPress(e: MotionEvent?) = Unit

            // Returning true on down lets the detector keep tracking the gesture so that it can
            // report onSingleTapUp.
            override fun onDown(e: MotionEvent?) = true

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float) = false

            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                if (isSystemUiVisible) {
                    hideSystemUi()
                } else {
                    showSystemUi()
                }

                return true
            }

            override fun onLongPress(e: MotionEvent?) = Unit
        })

        showSystemUi()

        photoView.systemUiVisibilityChanges()
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(
                        {
                            // Only changes that leave the bars visible start the timer, whether
                            // they come from a tap, an edge swipe or onResume.
                            if (isSystemUiVisible) {
                                startHideTimer()
                            }
                        },
                        {}
                )
    }

    override fun onResume() {
        super.onResume()

        // The bars are shown again each time the screen returns to the foreground.
        showSystemUi()
    }
}
