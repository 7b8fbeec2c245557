// Stand-in for TextJustify's DocumentView (com.bluejamesbond:textjustify-android), which can't be
// had here.
package com.bluejamesbond.text

import android.content.Context
import android.os.Build
import android.text.Layout
import android.util.AttributeSet
import android.widget.ScrollView
import android.widget.TextView

/** A scrolling block of justified text. */
class DocumentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
    private val textView = TextView(context, attrs).apply {
        id = NO_ID
        // Below Android O, text stays unjustified here, unlike TextJustify, which justifies on any
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
    }

    init {
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    var text: CharSequence
        get() = textView.text
        set(value) {
            textView.text = value
        }
}
