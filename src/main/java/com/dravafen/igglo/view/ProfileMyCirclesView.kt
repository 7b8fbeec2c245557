/*
 * Shows a profile card with the number of circle searches in its subtitle. When expanded, it lists
 * one row per circle with price, summary, days left, a progress arc, a live match count and
 * listing and click counts, then an add button. subscribe() watches SearchManager.searches on the
 * main thread and calls refreshCount, which rewrites the count and rebuilds the rows if the card
 * is open. Per-row match subscriptions live in disposables and are cleared on collapse and before
 * each rebuild. The searches subscription is held apart and ends only through unsubscribe.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.internals.ProfileSection
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.util.LogUtil
import app.extensions.MatchManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.text.MessageFormat
import search.summary.SearchSummary

class ProfileMyCirclesView(context: Context, attrs: AttributeSet) : ExpandableCard(context, attrs) {
    private val logTag = "ProfileMyCircles"
    /**
     * Holds one match-count subscription per displayed row, so clearing it stops updates for rows
     * that are being removed.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept outside disposables so that clearing the row subscriptions never stops the count
     * updates.
     */
    private var subscription: Disposable? = null

    /**
     * Called when the "Add Circle" button is clicked.
     */
    var onAddClicked: (() -> Unit)? = null

    init {
        bind(R.drawable.ic_icon_mycircles, ProfileSection.CIRCLES)
        findViewById<TextView>(R.id.card_title).setText(resources.getString(R.string.profile_view_my_circles_text))
        // The circle count picks the plural form and is also the format argument, so with 3
        // circles the locale's form for 3 is chosen and filled with 3.
        findViewById<TextView>(R.id.card_subtitle).setText(
            MessageFormat.format(
                resources.getQuantityString(R.plurals.profile_view_my_circles_count, getCircles().size),
                getCircles().size
            )
        )
    }

    /** Refresh the count text when searches change. */
    private fun refreshCount() {
        findViewById<TextView>(R.id.card_subtitle).setText(
            MessageFormat.format(
                resources.getQuantityString(R.plurals.profile_view_my_circles_count, getCircles().size),
                getCircles().size
            )
        )
        // Clears first so the old rows' match subscriptions stop before trimLayoutChildren and
        // expand(false) rebuild the rows from the new searches.
        if (expanded) {
            disposables.clear()
            trimLayoutChildren()
            expand(false)
        }
    }

    /** Get circle searches (searches that have a searchId and radius > 0). */
    private fun getCircles(): List<Search> {
        // In the layout editor no searches are read, so the preview count is 0.
        if (isInEditMode) return emptyList()
        // A null value gives an empty list. Only searches with a non-null search_id and radius
        // above 0 count, so a radius of 0 is left out.
        return SearchManager.searches.value
            ?.filter { it.search_id != null && it.radius > 0 }
            ?: emptyList()
    }

    /** Add a circle row to the expanded view. */
    private fun addCircleRow(search: Search) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated against card_layout for layout params but not attached until it is filled in.
        val rowLayout = inflater.inflate(R.layout.view_profile_my_search, findViewById<LinearLayout>(R.id.card_layout), false)

        // Inactive searches get the same expired label, background and arc state as expired ones.
        val isExpired = search.isExpired || search.isInactive
        val summary = SearchSummary(context)

        val toolbarTitle = rowLayout.findViewById<TextView>(R.id.my_search_name)
        toolbarTitle.text = search.name

        val houseTypeText = rowLayout.findViewById<TextView>(R.id.my_search_housing_types)
        houseTypeText.text = summary.formatPrice(search.monthly_rent)

        val sizeText = rowLayout.findViewById<TextView>(R.id.my_search_size)
        sizeText.text = summary.summarize(search)

        val days = rowLayout.findViewById<TextView>(R.id.my_search_days)
        if (isExpired) {
            days.text = days.context.getString(R.string.map_view_marker_not_active_short_text)
            days.setBackgroundResource(R.drawable.map_circle_radius_background_expired)
        } else {
            days.text = summary.daysLeft(search)
            days.setBackgroundResource(R.drawable.map_circle_radius_background)
        }

        val arcView = rowLayout.findViewById<CircleArcView>(R.id.my_search_arc)
        arcView.enableArc = true
        arcView.expired = isExpired
        arcView.animateRatio(summary.searchProgress(search), false)

        rowLayout.setOnClickListener { view ->
            val intent = Intent(view.context, SearchEntryActivity::class.java)
            intent.putExtra(SearchEntryActivity.SEARCH_ID_KEY, search.searchIdOrDraft)
            view.context.startActivity(intent)
        }

        // The match count arrives asynchronously and is delivered on the main thread because it
        // writes to the row's views. An error shows "-" instead of a number.
        disposables.add(
            MatchManager.matchesBySearch(search.searchIdOrDraft)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { matches -> rowLayout.findViewById<TextView>(R.id.my_search_matches).text = matches.size.toString() },
                    {
                        rowLayout.findViewById<TextView>(R.id.my_search_matches).text = "-"
                    }
                )
        )
        // A null counter shows as blank rather than "null".
        rowLayout.findViewById<TextView>(R.id.my_search_listed).text = search.times_listed?.toString() ?: ""
        rowLayout.findViewById<TextView>(R.id.my_search_clicked).text = search.times_clicked?.toString() ?: ""

        findViewById<LinearLayout>(R.id.card_layout).addView(rowLayout)
    }

    override fun collapse() {
        // Row subscriptions stop before the parent collapses the card.
        disposables.clear()
        super.collapse()
    }

    override fun expand(animate: Boolean) {
        super.expand(animate)
        // Adds rows in the order of the searches, then the add button, which always ends up last.
        SearchManager.searches.value
            ?.filter { it.search_id != null && it.radius > 0 }
            ?.forEach { addCircleRow(it) }
        // Add "circle" button
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val addNewRow =
            inflater.inflate(R.layout.view_profile_add_new_row, findViewById<LinearLayout>(R.id.card_layout), false)
        addNewRow.findViewById<Button>(R.id.add_new_row_button).text =
            context.getString(R.string.profile_view_my_circles_no_circles_add_button)
        // onAddClicked is read at click time, so a callback set after expanding still fires.
        addNewRow.findViewById<Button>(R.id.add_new_row_button).setOnClickListener { _ ->
            onAddClicked?.invoke()
        }
        findViewById<LinearLayout>(R.id.card_layout).addView(addNewRow)
    }

    fun subscribe() {
        // An error is only logged. Under RxJava an error ends the stream, so count updates stop
        // after it.
        subscription = SearchManager.searches
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { refreshCount() },
                { e -> LogUtil.errorWithThrowable(logTag, "SearchManager searches error", e) })
    }

    fun unsubscribe() {
        // Nulling after dispose makes a repeated unsubscribe do nothing.
        subscription?.dispose()
        subscription = null
    }
}
