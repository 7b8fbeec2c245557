/*
 * Adds bottom padding to its child equal to the visible height of any Snackbar in the same
 * CoordinatorLayout. This keeps the child's content above the bar. When the Snackbar is removed,
 * the padding animates back to zero over 200 ms.
 */
package com.dravafen.igglo.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import kotlin.math.max

class BottomPaddingBehavior : CoordinatorLayout.Behavior<View> {

    /**
     * The no-argument constructor is for attaching in code; the (Context, AttributeSet) one is
     * needed when the behavior is named in XML.
     */
    constructor()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /*
    CoordinatorLayout.Behavior methods
     */

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean =
        dependency is Snackbar.SnackbarLayout

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // The visible part is height minus the downward slide. For example, a 144 px bar slid down
        // 48 px gives 96 px of padding, and a bar pushed fully off screen gives 0.
        val padding = max(0f, dependency.height - dependency.translationY).toInt()
        child.setPadding(child.paddingLeft, child.paddingTop, child.paddingRight, padding)
        return true
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        // The animation starts from whatever padding the Snackbar left, so the content eases down
        // instead of jumping.
        ValueAnimator.ofInt(child.paddingBottom, 0).apply {
            addUpdateListener { animator: ValueAnimator ->
                applyAnimatedBottomPadding(child, animator)
            }
            duration = 200
        }.start()
    }

    companion object {

        private fun applyAnimatedBottomPadding(v: View, animator: ValueAnimator) {
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, animator.animatedValue as Int)
        }
    }
}
