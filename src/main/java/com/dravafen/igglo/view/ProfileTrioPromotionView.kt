/*
 * Shows an expandable card promoting Trio, with a fixed title and subtitle. Each expand appends
 * the promotion content, whose link button opens a web page and records an analytics event.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ProfileSection

class ProfileTrioPromotionView(context: Context, attrs: AttributeSet) : ExpandableCard(context, attrs) {

    init {
        bind(R.drawable.ic_icon_aboutme, ProfileSection.TRIO)
        findViewById<TextView>(R.id.card_title).text = resources.getString(R.string.profile_view_trio_card_title)
        findViewById<TextView>(R.id.card_subtitle).text = resources.getString(R.string.profile_view_trio_subtitle)
    }

    private fun openTrioLink(view: View) {
        val context = view.context
        // ACTION_VIEW with the page URI lets the system pick a handler such as a browser; if none
        // exists, startActivity throws and the event below is not tracked.
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://promo.example/trio/")
        })
        AnalyticsTracker.track("Trio promotion link tapped")
    }

    /**
     * The content is appended on every call, after super.expand, whatever the argument is.
     */
    override fun expand(expanded: Boolean) {
        super.expand(expanded)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without attaching so the card_layout layout params apply before addView.
        val trioView = inflater.inflate(
                R.layout.view_profile_trio_promotion_content,
                findViewById<LinearLayout>(R.id.card_layout),
                false)

        trioView.findViewById<Button>(R.id.trio_promotion_content_link)
                .setOnClickListener { openTrioLink(trioView) }

        findViewById<LinearLayout>(R.id.card_layout).addView(trioView)
    }

    companion object {

    }
}
