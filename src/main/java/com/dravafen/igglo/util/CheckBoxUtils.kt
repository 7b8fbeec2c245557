/*
 * Sets a CheckBox's checked state and recolours its button tint and text to match that state.
 */
package com.dravafen.igglo.util

import android.content.res.ColorStateList
import android.widget.CheckBox
import com.dravafen.igglo.R

fun CheckBox.setCheckedWithTint(isChecked: Boolean) {
    this.isChecked = isChecked

    // The state is set first because applyTint reads isChecked to choose the colours.
    applyTint()
}

fun CheckBox.applyTint() {
    // Checked gives a watermelon button with eggplant text. Unchecked uses dusty_lavender for
    // both.
    val (checkedColor, diabledColor) = when {
        isChecked -> {
            getThemeColor(R.color.watermelon) to getThemeColor(R.color.eggplant)
        }
        else -> {
            getThemeColor(R.color.dusty_lavender) to getThemeColor(R.color.dusty_lavender)
        }
    }

    buttonTintList = ColorStateList.valueOf(checkedColor)
    setTextColor(diabledColor)
}
