// Stand-in for PhotoDraweeView (me.relex:photodraweeview), which can't be had here.
package me.relex.photodraweeview

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.facebook.drawee.view.SimpleDraweeView

/** A Fresco image view for one photo that can be pinch-zoomed (1x to 3x). */
class PhotoDraweeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SimpleDraweeView(context, attrs) {
    private var scale = 1f
    private var focusX = 0f
    private var focusY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale = (scale * detector.scaleFactor).coerceIn(1f, 3f)
            focusX = detector.focusX
            focusY = detector.focusY
            invalidate()
            return true
        }
    })

    fun setPhotoUri(uri: Uri?, context: Context?) {
        scale = 1f
        setImageURI(uri, context)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        val save = canvas.save()
        canvas.scale(scale, scale, focusX, focusY)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
    }
}
