/*
 * Shows a profile card with the number of rental history entries. When expanded, it offers a
 * yes/no first-time-mover choice (only while there is no history), then one row per history item
 * with its date range and address, then an add button. subscribe() delivers
 * HistoryRepository.itemsObservable emissions on the main thread to setItems, which sets the count
 * and rebuilds the rows if the card is open. The rows themselves are read from
 * HistoryRepository.historyItems rather than the emitted list. Edits, additions and the mover
 * choice go only to the three callbacks; the view changes no data itself.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ProfileSection
import com.dravafen.igglo.model.HistoryItem
import com.dravafen.igglo.util.LogUtil
import app.extensions.HistoryRepository
import app.extensions.ProfileManager
import app.extensions.isAfterNextMonthStart
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ProfileMyRentalHistoryView(context: Context, attrs: AttributeSet) : ExpandableCard(context, attrs) {
    private val logTag = "ProfileMyRentalHistory"
    private var subscription: Disposable? = null
    /**
     * A two-argument pattern filled with the formatted start and end dates.
     */
    private val dateRangeFormat = MessageFormat(resources.getString(R.string.profile_view_rental_history_date_range))
    private val nowLabel: String = resources.getString(R.string.profile_view_rental_history_now)
    /**
     * Month and year in the Finnish locale. The time zone set here is replaced in formatDate by
     * each calendar's own zone.
     */
    private val dateFormatter = SimpleDateFormat(
        DateFormat.getBestDateTimePattern(Locale("fi"), "MMMM yyyy"),
        Locale("fi")
    ).apply {
        if (!isInEditMode) this.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Called when the "Add rental" button is clicked.
     */
    var onAddClicked: (() -> Unit)? = null

    /**
     * Called when the history item row is clicked.
     */
    var onEditClicked: ((HistoryItem) -> Unit)? = null

    /**
     * Called when first-time mover selection changes.
     */
    var onFirstTimeMoverChanged: ((Boolean) -> Unit)? = null

    init {
        bind(R.drawable.ic_icon_rentalhistory, ProfileSection.HISTORY)
        findViewById<TextView>(R.id.card_title).setText(resources.getString(R.string.profile_view_rental_history_title))
    }

    /** Add a rental history row to the expanded view. */
    private fun addHistoryRow(item: HistoryItem) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowLayout = inflater.inflate(R.layout.view_profile_history_item, findViewById<LinearLayout>(R.id.card_layout), false)

        val dates = rowLayout.findViewById<TextView>(R.id.history_item_dates)
        dates.text = formatDateRange(item.from, item.to)

        val address = rowLayout.findViewById<TextView>(R.id.history_item_address)
        address.text = item.address

        rowLayout.setOnClickListener { onEditClicked?.invoke(item) }

        rowLayout.findViewById<Button>(R.id.history_item_edit).text = rowLayout.resources.getString(R.string.generic_button_edit).toLowerCase()

        findViewById<LinearLayout>(R.id.card_layout).addView(rowLayout)
    }

    /** Update count and re-expand if needed. */
    private fun setItems(items: List<HistoryItem>) {
        // The subtitle has no text until the first emission, because init does not set it.
        val countText = MessageFormat(resources.getQuantityString(R.plurals.profile_view_rental_history_count, items.size)).format(arrayOf(items.size))
        findViewById<TextView>(R.id.card_subtitle).text = countText

        // Rebuilds the rows so they reflect the current history.
        if (expanded) {
            trimLayoutChildren()
            expand(false)
        }
    }

    private fun formatDate(c: Calendar?): String =
        if (c != null) {
            // A date past the start of next month is shown as nowLabel instead of a month.
            if (c.isAfterNextMonthStart) {
                nowLabel
            } else {
                // The shared formatter takes the calendar's own zone so the month matches the
                // calendar's fields. capitalize raises the first letter, since Finnish month names
                // are lowercase.
                dateFormatter.apply { timeZone = c.timeZone }.format(c.time).capitalize()
            }
        } else ""

    /**
     * A null date becomes an empty string, so a missing end still fills the second argument.
     */
    private fun formatDateRange(from: Calendar?, to: Calendar?): String =
        dateRangeFormat.format(arrayOf(formatDate(from), formatDate(to)))

    override fun expand(animate: Boolean) {
        super.expand(animate)
        val layout = findViewById<LinearLayout>(R.id.card_layout)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // First time mover toggle
        // Add if no history items
        if (HistoryRepository.historyItems.isEmpty()) {
            val toggleLayout = inflater.inflate(R.layout.view_profile_history_first_time_mover, findViewById<LinearLayout>(R.id.card_layout), false)
            toggleLayout.findViewById<TextView>(R.id.first_time_mover_text).text = toggleLayout.resources.getString(R.string.profile_view_rental_history_first_time).toLowerCase()

            // Listeners are attached only after this preselection, so presetting a button never
            // fires onFirstTimeMoverChanged.
            if (ProfileManager.currentProfile.first_time_mover) {
                toggleLayout.findViewById<RadioButton>(R.id.first_time_mover_yes).isChecked = true
            } else if (HistoryRepository.historyItems.isNotEmpty()) {
                toggleLayout.findViewById<RadioButton>(R.id.first_time_mover_no).isChecked = true
            }
            // Set listeners
            toggleLayout.findViewById<RadioButton>(R.id.first_time_mover_yes).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) onFirstTimeMoverChanged?.invoke(true)
            }
            // Only the button that becomes checked reports a change; the unchecked one's event is
            // ignored.
            toggleLayout.findViewById<RadioButton>(R.id.first_time_mover_no).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) onFirstTimeMoverChanged?.invoke(false)
            }
            layout.addView(toggleLayout)
        }

        // History items
        HistoryRepository.historyItems.forEach { addHistoryRow(it) }

        // Add button
        val addNewRow = inflater.inflate(R.layout.view_profile_add_new_row, findViewById<LinearLayout>(R.id.card_layout), false)
        addNewRow.findViewById<Button>(R.id.add_new_row_button).text = addNewRow.context.getString(R.string.profile_view_rental_history_add_item)
        addNewRow.findViewById<Button>(R.id.add_new_row_button).setOnClickListener { onAddClicked?.invoke() }
        // The add button is always the last child.
        layout.addView(addNewRow)
    }

    fun subscribe() {
        // Errors are only logged, and the stream ends after one, so the count stops updating.
        subscription = HistoryRepository.itemsObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { items -> setItems(items) },
                { e -> LogUtil.errorWithThrowable(logTag, "HistoryManager items error", e) })
    }

    fun unsubscribe() {
        // Nulling makes a repeated unsubscribe do nothing.
        subscription?.dispose()
        subscription = null
    }
}
