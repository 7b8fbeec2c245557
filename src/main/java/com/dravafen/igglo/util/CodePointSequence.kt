/*
 * Wraps a String as an Iterable; each iterator() call starts a fresh CodePointIterator.
 */
package com.dravafen.igglo.util

import android.annotation.TargetApi

@TargetApi(24)
class CodePointSequence(private val str: String) : Iterable<Int> {

    override fun iterator(): CodePointIterator {
        return CodePointIterator.fromString(str)
    }
}
