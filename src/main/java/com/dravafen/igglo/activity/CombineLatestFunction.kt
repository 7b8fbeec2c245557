package com.dravafen.igglo.activity

import io.reactivex.functions.BiFunction

// Ignores both values and only signals that both sources have emitted
class CombineLatestFunction : BiFunction<List<*>, Boolean, Boolean> {
    /**
     * Always true; only the fact that both sources have emitted matters.
     */
    override fun apply(items: List<*>, priceLoaded: Boolean): Boolean = true
}
