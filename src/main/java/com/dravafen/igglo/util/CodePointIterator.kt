/*
 * Adapts an ICU UCharacterIterator into a Kotlin Iterator<Int> over Unicode code points. It reads
 * one code point ahead, so hasNext answers without advancing. fromString builds one over a String.
 */
package com.dravafen.igglo.util

import android.annotation.TargetApi
import android.icu.text.UCharacterIterator

@TargetApi(24)
class CodePointIterator(private val wrapped: UCharacterIterator) : Iterator<Int> {

    /**
     * The look-ahead is read at construction. nextCodePoint returns -1 at the end, so an empty
     * input starts with hasMore false.
     */
    private var currentCodePoint = wrapped.nextCodePoint()
    private var hasMore = currentCodePoint != -1

    override fun hasNext(): Boolean {
        return hasMore
    }

    override fun next(): Int {
        val pre = currentCodePoint
        currentCodePoint = wrapped.nextCodePoint()
        hasMore = currentCodePoint != -1

        return pre
    }

    companion object {

        fun fromString(str: String): CodePointIterator {
            return CodePointIterator(UCharacterIterator.getInstance(str))
        }
    }
}
