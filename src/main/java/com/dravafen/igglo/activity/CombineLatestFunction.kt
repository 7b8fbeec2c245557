package com.dravafen.igglo.activity

import te.b_2

// Ignores both values and only signals that both sources have emitted
class CombineLatestFunction : b_2<List<*>, Boolean, Boolean> {
    /**
     * Always true; only the fact that both sources have emitted matters.
     */
    override fun a(items: List<*>, priceLoaded: Boolean): Boolean = true
}
