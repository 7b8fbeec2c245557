package com.dravafen.igglo.util

import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/** Starts the animation of supported animated drawables; other drawables are ignored. */
inline fun Drawable.startAnimation() = when {
    this is AnimatedVectorDrawableCompat -> this.start()
    this is AnimatedVectorDrawable -> this.start()
    else -> {}
}
