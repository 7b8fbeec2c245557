package spans

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan

/**
 * Draws the drawable in place of the spanned text, aligned by verticalAlignment (one of the
 * DynamicDrawableSpan.ALIGN_* values, 2 = centre). The drawable needs its bounds set; a null
 * drawable takes no room and draws nothing.
 */
class AlignedImageSpan(private val image: Drawable?, verticalAlignment: Int) :
    DynamicDrawableSpan(verticalAlignment) {

    override fun getDrawable(): Drawable? = image

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        if (image == null) 0 else super.getSize(paint, text, start, end, fm)

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        if (image != null) super.draw(canvas, text, start, end, x, top, y, bottom, paint)
    }
}
