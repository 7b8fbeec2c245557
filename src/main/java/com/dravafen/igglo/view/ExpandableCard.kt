package com.dravafen.igglo.view

import android.content.Context
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ProfileSection

/**
 * Base of the profile cards: a header (icon, card_title, card_subtitle) that toggles the card, and
 * the card_layout container that subclasses fill with rows in expand(). The card's tag is its
 * ProfileSection, so a host can find it with findViewWithTag.
 */
open class ExpandableCard(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var expanded: Boolean = false
        private set

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_expandable_card, this, true)
        findViewById<View>(R.id.card_header_row).setOnClickListener {
            if (expanded) collapse() else expand(true)
        }
    }

    fun bind(@DrawableRes icon: Int, section: ProfileSection) {
        findViewById<ImageView>(R.id.card_icon).setImageResource(icon)
        tag = section
    }

    /**
     * Shows the content container. Subclasses append their rows after calling this.
     */
    open fun expand(animate: Boolean) {
        if (animate) (parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
        expanded = true
        findViewById<View>(R.id.card_layout).setGone(false)
    }

    /**
     * Removes the rows added by expand and hides the content container.
     */
    open fun collapse() {
        (parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
        expanded = false
        trimLayoutChildren()
        findViewById<View>(R.id.card_layout).setGone(true)
    }

    fun trimLayoutChildren() {
        findViewById<ViewGroup>(R.id.card_layout).removeAllViews()
    }
}
