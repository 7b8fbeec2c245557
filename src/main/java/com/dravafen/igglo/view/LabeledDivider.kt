/*
 * Builds a divider row by inflating its layout into this LinearLayout at construction and then
 * styling the inflated label from the XML attributes, so the label exists before applyAttributes
 * runs.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.dravafen.igglo.R
import com.dravafen.igglo.util.getThemeColor
import kotlinx.android.synthetic.main.view_labeled_divider.view.*

class LabeledDivider @JvmOverloads constructor(context: Context, attrs: AttributeSet): LinearLayout(context, attrs){
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_labeled_divider, this, true)
        applyAttributes(attrs)
    }

    private fun applyAttributes(
        attrs: AttributeSet,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
    ) {
        with(context.theme.obtainStyledAttributes(attrs,
                R.styleable.LabeledDivider,
                defStyleAttr,
                defStyleRes)) {
            try {
                // A missing dividerLabel becomes an empty string, which blanks the label; any text
                // is shown in lower case using the default locale.
                label.text = getString(R.styleable.LabeledDivider_dividerLabel).orEmpty()
                        .toLowerCase()
                // Falls back to the theme's tealish_two colour when no dividerLabelColor is given.
                label.setTextColor(getColor(R.styleable.LabeledDivider_dividerLabelColor,
                        getThemeColor(R.color.tealish_two)))
            } finally {
                // Recycling in finally releases the TypedArray even if styling the label throws.
                recycle()
            }
        }
    }
}
