/*
 * A ProgressBar made indeterminate on creation; setSpinnerColor tints it with one colour for every
 * state.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.annotation.ColorInt

/**
 * An indeterminate progress spinner whose colour can be set from code.
 */
class IggloSpinner : ProgressBar {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Runs after either constructor's super call.
     */
    init {
        isIndeterminate = true
    }

    fun setSpinnerColor(@ColorInt color: Int) {
        indeterminateTintList = ColorStateList.valueOf(color)
    }
}
