/*
 * Inflates the profile screen toolbar layout into this LinearLayout at construction, attaching it
 * as children; it adds no behavior of its own.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.dravafen.igglo.R

class ProfileScreenToolbar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.profile_screen_toolbar, this, true)
    }

}
