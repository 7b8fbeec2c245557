/*
 * Shows a set of tags as TextView children that wrap into rows. Each tag is keyed by its text, and
 * a tap on it removes it and calls the remove listener. onMeasure and onLayout walk the children
 * with the same wrap rule, so the placed rows match the measured height. A change to one walk has
 * to be made in the other too.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dravafen.igglo.R

/**
 * Tags laid out in rows that wrap. A tap on a tag removes it and tells the remove listener.
 */
class TagCloudView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    /**
     * Keys are the plain tag texts in insertion order, and the values are the children that were
     * added in that same order.
     */
    private val items = LinkedHashMap<String, View>()
    private var removeListener: (() -> Unit)? = null
    /**
     * 8dp in pixels (16 px at density 2), used as the gap between tags and rows and as the padding
     * unit.
     */
    private val spacing = (8 * resources.displayMetrics.density).toInt()

    val currentItems: Set<String> get() = items.keys

    fun setRemoveListener(listener: () -> Unit) {
        removeListener = listener
    }

    /** Adds a tag once; the same text twice keeps one tag. */
    fun addItem(text: String, animate: Boolean) {
        // A duplicate text returns here without a new view and without calling the listener.
        if (items.containsKey(text)) return
        val tag = TextView(context).apply {
            this.text = "$text  \u00d7"
            gravity = Gravity.CENTER
            setPadding(spacing * 2, spacing, spacing * 2, spacing)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setBackgroundColor(ContextCompat.getColor(context, R.color.tealish))
            setOnClickListener { removeItem(text) }
        }
        items[text] = tag
        addView(tag)
        if (animate) {
            tag.alpha = 0f
            tag.animate().alpha(1f).start()
        }
    }

    private fun removeItem(text: String) {
        // The listener runs even when the text was no longer present; it gets no argument, so
        // callers read currentItems.
        items.remove(text)?.let { removeView(it) }
        removeListener?.invoke()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The x > paddingLeft check keeps the first tag of a row from wrapping. With width 300
            // and no padding, x = 200 and a 120 px child give 320 > 300, so the child wraps.
            if (x + child.measuredWidth > width - paddingRight && x > paddingLeft) {
                x = paddingLeft
                y += rowHeight + spacing
                rowHeight = 0
            }
            x += child.measuredWidth + spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // The height is the last row's top plus its height plus the bottom padding, and
        // resolveSize keeps it within the parent's limit.
        setMeasuredDimension(width, resolveSize(y + rowHeight + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (x + child.measuredWidth > width - paddingRight && x > paddingLeft) {
                x = paddingLeft
                y += rowHeight + spacing
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
