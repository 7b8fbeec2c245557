/*
 * Extension helpers that map Boolean flags onto VISIBLE, INVISIBLE or GONE, read the view's
 * locale, and force a measure and layout pass without a parent.
 */
package com.dravafen.igglo.view

import android.annotation.TargetApi
import android.os.Build
import android.view.View
import java.util.Locale

/**
 * Reading is true only for GONE, and writing false makes the view VISIBLE even if it was INVISIBLE
 * before.
 */
@set:JvmName("setIsGone")
inline var View.isGone: Boolean
    get() = visibility == View.GONE
    set(value) = setGone(value)

inline val View.paddingLeft: Int
    get() = getPaddingLeft()

/**
 * From API 24 on this takes the first locale in the configuration's list, and below that the
 * single deprecated locale field.
 */
@get:TargetApi(Build.VERSION_CODES.N)
inline val View.locale: Locale
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        context.resources.configuration.locales[0]
    else
        @Suppress("deprecation")
        context.resources.configuration.locale

inline val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

fun View.measureAndLayout() {
    // Measure against a very large upper bound on both axes
    measure(
        View.MeasureSpec.makeMeasureSpec(1 shl 29, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(1 shl 29, View.MeasureSpec.AT_MOST)
    )
    // The view keeps its current left and top and takes on the size that was just measured.
    layout(left, top, left + measuredWidth, top + measuredHeight)
}

inline fun View.setGone(value: Boolean) {
    visibility = if (value) View.GONE else View.VISIBLE
}

/**
 * A static form for Java callers that takes the view as an argument.
 */
@JvmName("setGoneOf")
fun setGone(view: View, value: Boolean) = view.setGone(value)

/**
 * setVisible(false) yields GONE, not INVISIBLE, so use setVisibleOrInvisible when the space must
 * be kept.
 */
inline fun View.setVisible(value: Boolean) = setGone(!value)

inline fun View.setInvisible(value: Boolean) {
    visibility = if (value) View.INVISIBLE else View.VISIBLE
}

fun View.setPaddingAll(value: Int) {
    setPadding(value, value, value, value)
}

inline fun View.setVisibleOrInvisible(value: Boolean) {
    visibility = if (value) View.VISIBLE else View.INVISIBLE
}

@JvmName("setVisibleOrInvisibleOf")
fun setVisibleOrInvisible(view: View, value: Boolean) = view.setVisibleOrInvisible(value)
