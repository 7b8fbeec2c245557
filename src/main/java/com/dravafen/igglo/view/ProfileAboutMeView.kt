/*
 * Shows an expandable profile card that summarises eight about-me entries as a filled-of-total
 * subtitle and, when expanded, shows one row per entry. Each entry pairs a title with a
 * completeness test, a value getter and an optional dialog factory, and the test drives both the
 * count and each row's look. subscribe recounts entries on every profile emission and rebuilds the
 * rows of an expanded card; unsubscribe releases that subscription. A tapped row's dialog factory
 * is passed to onAboutMeItemSelected instead of being shown here.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ProfileSection
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.util.LogUtil
import app.extensions.ProfileManager
import app.extensions.trimWhitespace
import java.text.MessageFormat
import java.util.Locale
import app.profile.inflateView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ProfileAboutMeView(context: Context, attrs: AttributeSet):
    ExpandableCard(context, attrs) {

    /**
     * Read at click time, so it can be set after rows exist; while it is null, taps do nothing.
     */
    var onAboutMeItemSelected: ((() -> DialogFragment) -> Unit)? = null

    private val TAG = "ProfileAboutMeView"
    
    /**
     * This order sets the row order and the subtitle total. It must stay above init, since
     * initializers run in declaration order and init already counts these items.
     */
    private val items = arrayOf(
        AboutMeItem(R.string.profile_occupation_label, OccupationFilledCheck, ProfileNameSelector, OccupationEditFragmentFactory),
        AboutMeItem(R.string.profile_education_label, ProfileCheckFunction, ProfileStringSelector, EducationEditDialogFactory),
        AboutMeItem(R.string.profile_interests_label, ProfileFlagPredicate, AboutMeTextFunction(this), InterestsEditFragmentFactory),
        AboutMeItem(R.string.profile_pets_label, ProfileValidityCheck, ProfileAboutMeFormatter(this), EditorModelFactory),
        AboutMeItem(R.string.profile_smoking_label, ProfileFlagCheck, ProfileAboutMeSummaryFormatter(this), ProfileSmokingFragmentFactory),
        AboutMeItem(R.string.profile_who_is_moving_label, ProfileNicknameCheck, ProfileAboutMeMapper(this), ProfileMovingAloneFragmentFactory),
        AboutMeItem(R.string.profile_why_are_you_moving_label, ProfileDescriptionCheck, ProfileWhyMapper, ProfileWhyMovingFragmentFactory),
        AboutMeItem(R.string.profile_free_description_label, ProfileBioCheck, ProfileDescriptionMapper, ModelFactory)
    )

    private var disposable: Disposable? = null


    /**
     * A null dialogFactory produces a row with no click handler.
     */
    private data class AboutMeItem(
        val title: Int,
        private val validFunc: (Profile) -> Boolean,
        val getterFunc: (Profile) -> String,
        val dialogFactory: (() -> DialogFragment)?
    ) {
        val validator: (Profile) -> Boolean get() = validFunc
    }

    private data class EntryCounts(val filled: Int, val total: Int)

    init {
        bind(R.drawable.ic_icon_aboutme, ProfileSection.ABOUT_ME)
        findViewById<TextView>(R.id.card_title).text = resources.getString(R.string.profile_view_about_me_title)

        refreshEntryCounts()
    }

    private val entryCounts: EntryCounts
        get() {
            // Preview rendering reports nothing filled instead of reading ProfileManager.
            if (isInEditMode) {
                return EntryCounts(0, items.size)
            } else {
                val profile = ProfileManager.currentProfile
                val filled = items.count { it.validator(profile) }
                return EntryCounts(filled, items.size)
            }
        }

    private fun refreshEntryCounts() {
        // The pattern receives filled as argument 0 and total as argument 1, for example 3 and 8.
        val msgFormat = MessageFormat(resources.getString(R.string.profile_view_about_me_entry_count))

        val (filled, total) = entryCounts

        val msg = msgFormat.format(arrayOf(filled, total))
        findViewById<TextView>(R.id.card_subtitle).text = msg
       
        // if card was expanded and data changed, 
        // remove sub items and add them again
        if (expanded) {
            // expand only appends rows, so the old ones are trimmed first to avoid duplicates.
            trimLayoutChildren()
            expand(false)
        }
    }

    override fun expand(expanded: Boolean) {
        super.expand(expanded)

        val profile = ProfileManager.currentProfile 

        // Every entry gets a new row appended to card_layout, built from the single profile
        // snapshot read above.
        items.forEach {
            val itemTitle = it.title
            val validFunc = it.validator
            val getterFunc = it.getterFunc
            val dialogFactory = it.dialogFactory

            val layout = findViewById<LinearLayout>(R.id.card_layout)
            val item = layout.inflateView(R.layout.profile_list_sub_item)

            item.findViewById<TextView>(R.id.profile_sub_item_placeholder_title).text =
                item.resources.getString(itemTitle)

            // isValid toggles the placeholder against the title and value, and the checked icon
            // against the unchecked one, always in opposite directions.
            val isValid: Boolean = validFunc(profile)
            item.findViewById<TextView>(R.id.profile_sub_item_placeholder_title).setGone(isValid)
            item.findViewById<TextView>(R.id.profile_sub_item_title).setGone(!isValid)
            item.findViewById<TextView>(R.id.profile_sub_item_value).setGone(!isValid)
            item.findViewById<ImageView>(R.id.profile_sub_item_checked_icon).setVisibleOrInvisible(isValid)
            item.findViewById<ImageView>(R.id.profile_sub_item_not_checked_icon).setVisibleOrInvisible(!isValid)

            // Filled rows get a lowercased title, the trimmed value and an edit label; empty rows
            // keep the plain title with a specify label.
            if (isValid) {
                item.findViewById<TextView>(R.id.profile_sub_item_edit).text =
                    item.resources.getString(R.string.generic_button_edit).lowercase(Locale.getDefault())
                item.findViewById<TextView>(R.id.profile_sub_item_title).text =
                    item.resources.getString(itemTitle).lowercase(Locale.getDefault())
                item.findViewById<TextView>(R.id.profile_sub_item_value).text =
                    getterFunc(profile).trimWhitespace()
            } else {
                item.findViewById<TextView>(R.id.profile_sub_item_edit).text =
                    item.resources.getString(R.string.generic_button_specify).lowercase(Locale.getDefault())
                item.findViewById<TextView>(R.id.profile_sub_item_placeholder_title).text =
                    item.resources.getString(itemTitle)
            }

            if (dialogFactory != null) {
                item.setOnClickListener { onAboutMeItemSelected?.invoke(dialogFactory) }
            }

            layout.addView(item)
        }
    }

    fun subscribe() {
        // Emissions are observed on the main thread because the handler sets view text. Errors are
        // only logged.
        disposable = ProfileManager.profileResourceSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(
            { refreshEntryCounts() },
            { e: Throwable -> LogUtil.errorWithThrowable(TAG, "ProfileAboutMe onCurrentChanged error", e) })
    }

    fun unsubscribe() {
        // Clearing the field makes a second call do nothing.
        disposable?.dispose()
        disposable = null
    }
}
