/*
 * Shows one line made of a leading text, which is cut short with an ellipsis when it does not fit,
 * and a trailing text, which is always kept whole. Either setter, and every layout pass,
 * recomputes the line by dropping one leading character at a time until its measured width fits
 * between the compound paddings. The result is applied only when it differs from the last applied
 * text.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.graphics.Rect
import android.os.Parcelable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import viewstate.restoreState
import viewstate.saveState
import viewstate.savedState

class CustomEllipsizedTextView : AppCompatTextView {

    private var lastAppliedText : String? = null

    private var preEllipsisTextState by savedState("")
    private var postEllipsisTextState by savedState("")

    var preEllipsisText : String
        get() = preEllipsisTextState
        set(value) {
            preEllipsisTextState = value
            updateEllipsizedText()
        }

    var postEllipsisText : String
        get() = postEllipsisTextState
        set(value) {
            postEllipsisTextState = value
            updateEllipsizedText()
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        maxLines = 1 // Just in case

        if (isInEditMode) {
            preEllipsisText = "Emili Lönneberga Emili Lönneberga"
            postEllipsisText = ", 70"
        }
    }

    /**
     * An amount at or past the leading text's length returns both parts joined with no ellipsis. A
     * smaller amount keeps that many leading characters, then the ellipsis, then the trailing
     * text.
     */
    private fun buildEllipsizedText(amountToModify : Int) : String {
        if (amountToModify < preEllipsisText.length) {
            return preEllipsisText.take(amountToModify) + '\u2026' + postEllipsisText
        }

        return preEllipsisText + postEllipsisText
    }

    /**
     * Uses the tight pixel bounds of the text as drawn with this view's paint.
     */
    private fun measureTextWidth(text : String) : Int {
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        return rect.width()
    }

    /**
     * Starts from the untruncated text and shortens it until it fits, stopping at one leading
     * character. For a leading "Emili" and a trailing ", 70", the tries are "Emili, 70", "Emil…,
     * 70", "Emi…, 70" and so on. An empty leading text yields the trailing text alone. Before
     * layout the width can be zero or less, which cuts the text down to one character until
     * onLayout runs.
     */
    private fun updateEllipsizedText() {
        val width = width - compoundPaddingLeft - compoundPaddingRight
        var charCount = preEllipsisText.length
        var requiredText : String

        do {
            requiredText = buildEllipsizedText(charCount) // Runs at least once, even for an empty pre-ellipsis text

            charCount -= 1
        } while (charCount > 0 && measureTextWidth(requiredText) > width)

        // Setting text requests a new layout, which calls onLayout and this method again; skipping
        // an identical result keeps that from repeating.
        if (requiredText != lastAppliedText) {
            text = requiredText
            lastAppliedText = requiredText
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateEllipsizedText()
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        super.onRestoreInstanceState(restoreState(state))
    }

    override fun onSaveInstanceState(): Parcelable = saveState(super.onSaveInstanceState())
}
