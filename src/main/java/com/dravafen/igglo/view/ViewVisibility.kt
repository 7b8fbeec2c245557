package com.dravafen.igglo.view

import android.view.View

inline fun View.setVisible(value: Boolean) {
    visibility = if (value) View.VISIBLE else View.GONE
}
