/*
 * Shows an expandable card of accepted recommendations, with their count in the subtitle.
 * startObserving feeds each list emitted by RecommendationRepository.observeAccepted to setItems
 * on the main thread. setItems updates the count and, when the card is open, clears and rebuilds
 * the rows. expand appends one row per accepted recommendation followed by an add row, and delete
 * and add taps are forwarded to onDeleteClicked and onAddClicked. unsubscribe stops the updates.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.extensions.RecommendationRepository
import app.extensions.relationLabel
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ProfileSection
import com.dravafen.igglo.model.Recommendation
import com.dravafen.igglo.util.LogUtil
import java.text.MessageFormat
import java.util.Locale
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ProfileRecommendationsView(context: Context, attrs: AttributeSet) : ExpandableCard(context, attrs) {

    private val logTag = "ProfileRecommendations"

    private var addClickListener: (() -> Unit)? = null
    private var deleteClickListener: ((Recommendation) -> Unit)? = null
    private var subscription: Disposable? = null

    /**
     * Built once from a string resource; format fills its {0} argument with the recommendation's
     * reason, and single quotes in the pattern act as MessageFormat escapes.
     */
    private val quoteFormat = MessageFormat(context.getString(R.string.profile_view_recommendations_quote))


    init {
        bind(R.drawable.ic_recommendation, ProfileSection.RECOMMENDATIONS)
        findViewById<TextView>(R.id.card_title).setText(R.string.profile_view_recommendations_title)
    }

    var onDeleteClicked: ((Recommendation) -> Unit)?
        get() = deleteClickListener
        set(value) {
            deleteClickListener = value
        }


    var onAddClicked: (() -> Unit)?
        get() = addClickListener
        set(value) {
            addClickListener = value
        }


    private fun logItemsError(e: Throwable) {
        LogUtil.errorWithThrowable(logTag, "Recommendation items error", e)
    }

    private fun setItems(recommendations: List<Recommendation>) {
        // The plural form is chosen by list size, then MessageFormat replaces any {0} in it with
        // the same number; with three items an English locale picks the "other" form and fills in
        // 3.
        findViewById<TextView>(R.id.card_subtitle).text = MessageFormat.format(
            resources.getQuantityString(R.plurals.profile_view_recommendations_count, recommendations.size), recommendations.size)
        // When the card is open, trimLayoutChildren runs and expand is called again to append
        // fresh rows; a closed card only gets the new count.
        if (expanded) {
            trimLayoutChildren()
            expand(false)
        }
    }

    private fun invokeAddClickListener() {
        addClickListener?.invoke()
    }

    private fun addRecommendationRow(recommendation: Recommendation) {
        LogUtil.debug(logTag, "inflateRecommendation $recommendation")
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val inflateView = inflater.inflate(
            R.layout.view_profile_recommendation_item,
            findViewById<LinearLayout>(R.id.card_layout),
            false)

        inflateView.findViewById<TextView>(R.id.recommendation_name).text = recommendation.name
        inflateView.findViewById<TextView>(R.id.relation_friend_of_or_from_studies).text = recommendation.relationLabel(inflateView.context)
        inflateView.findViewById<TextView>(R.id.relation_quote).text = quoteFormat.format(arrayOf(recommendation.why))
        inflateView.findViewById<Button>(R.id.recommendation_item_delete).text =
            inflateView.context.getString(R.string.delete_recommendation_button).lowercase(Locale.getDefault())
        // Each row's listener captures its own recommendation, so the callback receives the item
        // that row shows.
        inflateView.findViewById<Button>(R.id.recommendation_item_delete).setOnClickListener {
            invokeDeleteClickListener(recommendation)
        }
        findViewById<LinearLayout>(R.id.card_layout).addView(inflateView)
    }

    private fun invokeDeleteClickListener(recommendation: Recommendation) {
        deleteClickListener?.invoke(recommendation)
    }


    /**
     * Rows are appended on every call whatever the argument is, after super.expand; the add row is
     * added last so it stays below the recommendations.
     */
    override fun expand(expanded: Boolean) {
        super.expand(expanded)
        val expandedLayout = findViewById<LinearLayout>(R.id.card_layout);
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Rows come from RecommendationRepository.getAccepted() at expand time, not from the list given
        // to setItems.
        RecommendationRepository.getAccepted().forEach(this::addRecommendationRow)

        val addNewRowView = inflater.inflate(
            R.layout.view_profile_add_new_row,
            findViewById<LinearLayout>(R.id.card_layout),
            false
        )
        addNewRowView.findViewById<Button>(R.id.add_new_row_button).setText(R.string.profile_view_recommendations_add_item)
        addNewRowView.findViewById<Button>(R.id.add_new_row_button).setOnClickListener {
            invokeAddClickListener()
        }
        expandedLayout.addView(addNewRowView)
    }

    /**
     * Errors are logged and end the stream; the subscription is kept so unsubscribe can dispose
     * it.
     */
    fun startObserving() {
        subscription = RecommendationRepository
            .observeAccepted()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::setItems, this::logItemsError)
    }


    fun unsubscribe() {
        subscription?.dispose()
        subscription = null
    }
}
