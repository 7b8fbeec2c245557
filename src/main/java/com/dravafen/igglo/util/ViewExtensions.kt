/*
 * View, resource and Uri helpers: dp-to-pixel conversion, theme-aware colour lookup, path
 * extraction and resource setters that ignore 0.
 */
package com.dravafen.igglo.util

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat

fun Resources.dpToPx(dp: Float): Int {
    // toInt truncates, so 1.5dp at density 2.625 (3.9375px) becomes 3.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics).toInt()
}

fun Context.getThemeColor(@ColorRes colorResId: Int): Int = ResourcesCompat.getColor(resources, colorResId, theme)

fun View.getThemeColor(@ColorRes colorResId: Int): Int = ResourcesCompat.getColor(resources, colorResId, context.theme)

@Throws(NonHierarchicalException::class)
fun Uri.getPathOrThrow(): String {
    // Opaque Uris such as a "mailto:" one have no path, so they raise NonHierarchicalException.
    if (!isHierarchical) throw NonHierarchicalException(this)
    return path!!
}

fun ImageView.setImageResourceIfNonZero(@DrawableRes id: Int) {
    // A resource id of 0 leaves the current image unchanged.
    if (id != 0) setImageResource(id)
}

fun TextView.setTextResourceIfNonZero(@StringRes id: Int) {
    if (id != 0) setText(id)
}

fun Int.toHexColor(): String {
    // The colour is treated as unsigned, so -1 gives "#ffffffff". There is no zero padding, so
    // 0x00FF0000 gives "#ff0000".
    return "#${toUInt().toString(16)}"
}
