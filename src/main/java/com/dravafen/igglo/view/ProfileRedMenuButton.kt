/*
 * Wraps an inflated button in a frame, taking its label from the android:text XML attribute and
 * forwarding text access and click listeners to that inner button.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import com.dravafen.igglo.R

class ProfileRedMenuButton(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.profile_menu_button_watermelon, this, true)
        applyTextAttribute(attrs)
    }

    var text: CharSequence
        get() {return findViewById<Button>(R.id.profile_menu_button_watermelon).text}
        set(value) { findViewById<Button>(R.id.profile_menu_button_watermelon).text = value }

    private fun applyTextAttribute(attrs: AttributeSet) {
        // Index 0 of the TypedArray maps to android.R.attr.text, the only requested attribute, and
        // a missing value becomes an empty label. The finally block recycles the array even if
        // reading throws.
        val attributes = context.getTheme().obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text), 0,0)
        try {
            val s = attributes.getText(0)
            findViewById<Button>(R.id.profile_menu_button_watermelon).text = (s ?: "")
        } finally {
            attributes.recycle()
        }
    }

    /**
     * Routing the listener to the inner button means the frame itself keeps no click listener.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        findViewById<Button>(R.id.profile_menu_button_watermelon).setOnClickListener(listener)
    }


}
