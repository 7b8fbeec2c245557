package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * This isn't supposed to do anything: it does not lay out its children.
 */
class NoLayout : ViewGroup {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    /**
     * Intentionally empty: children get no layout call from this group, so they are never
     * positioned.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit

}
