/*
 * Builds an arrow that rises on the left, turns right along the top, then turns down at the right.
 * It ends in a downward-pointing head whose tip sits strokeWidth above the bottom edge.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet

class OnboardingArrowUpRightDown(context: Context, attrs: AttributeSet) :
    OnboardingArrowBase(context, attrs) {

    /**
     * The height covers one corner, the straight vertical part, the head length and a stroke inset
     * at each edge.
     */
    override val desiredHeight = (cornerRadius + verticalStraight + 2 * strokeWidth + arrowHeadLength).toInt()
    override val desiredWidth = desiredHeight

    override fun buildPath(width: Int, height: Int) {
        // The tip is pulled in by arrowHeadWidthHalf so the right barb at target.x +
        // arrowHeadWidthHalf stays within width − strokeWidth.
        this.target.set(
            width - strokeWidth - arrowHeadWidthHalf,
            height - strokeWidth
        )

        with(path) {
            reset()
            moveTo(strokeWidth, strokeWidth + this@OnboardingArrowUpRightDown.cornerRadius + this@OnboardingArrowUpRightDown.overshoot)
            lineTo(strokeWidth, strokeWidth + this@OnboardingArrowUpRightDown.cornerRadius)
            arcTo(
                strokeWidth, strokeWidth, strokeWidth + this@OnboardingArrowUpRightDown.cornerRadius,
                strokeWidth + this@OnboardingArrowUpRightDown.cornerRadius, 180.0f, 90.0f, false
            )
            lineTo(this@OnboardingArrowUpRightDown.target.x - this@OnboardingArrowUpRightDown.cornerRadius, strokeWidth)
            // The second corner sweeps clockwise from the top point of an oval ending at target.x
            // to its right point, so the descent that follows runs exactly on target.x.
            arcTo(
                this@OnboardingArrowUpRightDown.target.x - this@OnboardingArrowUpRightDown.cornerRadius,
                strokeWidth, this@OnboardingArrowUpRightDown.target.x,
                strokeWidth + this@OnboardingArrowUpRightDown.cornerRadius, 270.0f, 90.0f, false
            )
            lineTo(this@OnboardingArrowUpRightDown.target.x, this@OnboardingArrowUpRightDown.target.y - arrowHeadLength)
            // Head outline: right barb, tip, left barb, then back to the shaft end.
            lineTo(this@OnboardingArrowUpRightDown.target.x + arrowHeadWidthHalf, this@OnboardingArrowUpRightDown.target.y - arrowHeadLength)
            lineTo(this@OnboardingArrowUpRightDown.target.x, this@OnboardingArrowUpRightDown.target.y)
            lineTo(this@OnboardingArrowUpRightDown.target.x - arrowHeadWidthHalf, this@OnboardingArrowUpRightDown.target.y - arrowHeadLength)
            lineTo(this@OnboardingArrowUpRightDown.target.x, this@OnboardingArrowUpRightDown.target.y - arrowHeadLength)
        }
    }
}
