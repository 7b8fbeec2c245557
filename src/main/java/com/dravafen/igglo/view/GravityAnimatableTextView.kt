package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The address field of the circle location editor: a text view showing the address or, while
 * empty, its hint.
 */
class GravityAnimatableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs)
