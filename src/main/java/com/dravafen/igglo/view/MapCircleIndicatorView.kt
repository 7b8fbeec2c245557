/*
 * Custom view that draws a horizontal line starting at a filled dot, with a rounded pill label
 * holding text centered over it. Callers set text and then call updateLineLength, which measures
 * the text, lays the view out at its own size and requests a redraw; onDraw relies on the text
 * bounds and line length stored by that call.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View
import com.dravafen.igglo.R
import com.dravafen.igglo.util.getThemeColor
import io.github.inflationx.calligraphy3.TypefaceUtils
import kotlin.math.max

class MapCircleIndicatorView(context: Context) : View(context) {
    private val layoutPadding = resources.getDimensionPixelOffset(R.dimen.map_circle_radius_layout_padding)
    private val textBoxHeight = resources.getDimensionPixelSize(R.dimen.map_circle_radius_indicator_text_box_height)
    private val dotRadius = resources.getDimension(R.dimen.map_circle_radius_indicator_dot_size) / 2f
    private val lineThickness = resources.getDimension(R.dimen.map_circle_radius_indicator_line_thickness)
    private val textBoxPadding = resources.getDimensionPixelOffset(R.dimen.map_circle_radius_indicator_text_box_padding)

    /**
     * Length in pixels of the line from the dot center, set only by updateLineLength.
     */
    private var lineLength = 0f

    /**
     * Pixel bounds of text, filled by updateLineLength and read in onDraw for the label box width
     * and vertical centering.
     */
    private val textBounds: Rect = Rect()

    private val fillPaint: Paint = Paint().apply {
        color = getThemeColor(R.color.tealish)
        style = Paint.Style.FILL
    }

    private val strokePaint: Paint = Paint().apply {
        strokeWidth = lineThickness
        color = getThemeColor(R.color.tealish)
        style = Paint.Style.STROKE
    }

    private val textPaint: TextPaint = TextPaint().apply {
        typeface = TypefaceUtils.load(context.assets, "fonts/OratorStd.otf")
        color = getThemeColor(R.color.white)
        textSize = resources.getDimension(R.dimen.text_size_circle_days_left)
    }

    /**
     * Changing text alone does not remeasure or redraw; updateLineLength must be called
     * afterwards.
     */
    var text = ""

    fun updateLineLength(length: Int) {
        lineLength = length.toFloat()
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        // Width is the larger of the line span and the label span. Example: padding 8, length 100,
        // dot radius 4 gives 16+100+4 = 120; a 60 px text with box padding 6 gives 16+12+60+4 =
        // 92, so the width is 120. Height is the text box height.
        layout(0, 0, max(
            layoutPadding * 2 + length + dotRadius.toInt(),
            layoutPadding * 2 + textBoxPadding * 2 + textBounds.width() + dotRadius.toInt()
        ), textBoxHeight)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(layoutPadding.toFloat(), height / 2f, dotRadius, fillPaint)
        canvas.drawLine(
            layoutPadding.toFloat(), height / 2f, layoutPadding + lineLength,
            height / 2f, strokePaint
        )

        // The label is centered in the view, but clamped so it never starts left of layoutPadding
        // plus half the dot radius.
        val textLeft = max(
            layoutPadding + dotRadius / 2f,
            width / 2f - textBounds.width() / 2f - textBoxPadding
        )
        val textRight = textLeft + textBounds.width() + textBoxPadding * 2f
        canvas.drawRoundRect(
            textLeft, 0f, textRight, textBoxHeight.toFloat(), textBoxHeight / 2f,
            textBoxHeight / 2f, fillPaint
        )
        // Ascent is negative, so subtracting it moves the baseline down from the box center, while
        // half the bounds height moves it up, centering the glyphs vertically.
        canvas.drawText(
            text, textLeft + textBoxPadding,
            height / 2f - textBounds.height() / 2f - textPaint.ascent(), textPaint
        )
    }
}
