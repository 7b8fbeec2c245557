/*
 * Wraps an inflated layout holding one Button inside a FrameLayout, so the composite can be
 * declared in XML with android:text and used like a plain button. Text reads and writes and click
 * listeners are all forwarded to that inner button, looked up by id on each call. The init block
 * inflates first and reads attributes second, because applyAttributes needs the button to exist.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.dravafen.igglo.R

class ProfileBlackMenuButton
@kotlin.jvm.JvmOverloads
constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    init {
        val inflater = getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing attachToRoot as true makes the inflated layout a child of this view, which every
        // findViewById call in this class depends on.
        inflater.inflate(R.layout.profile_menu_button_black, this, true)

        applyAttributes(attrs)
    }

    // Copies android:text from the XML attributes onto the inner button
    private fun applyAttributes(attrs: AttributeSet) {
        // Only one attribute is requested, so its value sits at index 0. If android:text is
        // absent, getText returns null and the button gets an empty string.
        val array = getContext().theme.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text), 0, 0)
        try {
            val button = findViewById<Button>(R.id.profile_menu_button_black)
            val text = array.getText(0)
            button.text = text ?: ""
        } finally {
            // Recycling in finally returns the TypedArray even if the button lookup throws.
            array.recycle()
        }
    }

    fun setText(text: CharSequence) {
        findViewById<Button>(R.id.profile_menu_button_black).text = text

    }

    fun getText(): CharSequence {
        return findViewById<Button>(R.id.profile_menu_button_black).text
    }

    // The listener is set on the inner button instead of the frame, so taps on the button reach
    // it. Passing null clears it.
    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        findViewById<Button>(R.id.profile_menu_button_black).setOnClickListener(onClickListener)
    }
}
