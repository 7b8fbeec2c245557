/*
 * Lets the user choose a lease type and a lease start date for the current apartment search. When
 * the view is created, both values are read from currentSearch, and the radio buttons and date
 * input are set to match. Radio clicks only update the leaseType field, and each date change
 * rewrites a formatted subheader. Save writes both values back through updateSearch and sends an
 * analytics event; Ignore just dismisses.
 */
package app.profile.edit

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R
import com.dravafen.igglo.model.LeaseType
import com.dravafen.igglo.util.Optional
import com.dravafen.igglo.view.IggloFancyInput
import com.segment.analytics.Properties
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import state.restoreInstanceState
import state.saveInstanceState
import java.text.DateFormat
import java.text.MessageFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class LeaseDetailsDialog : ApartmentBaseDialog() {

    /**
     * Built in onAttach because getString needs an attached context; used only after the view
     * exists.
     */
    private lateinit var subHeaderFormatter: MessageFormat
    /**
     * Holds the in-progress choice; it is written into the search only when Save is pressed.
     */
    private var leaseType: LeaseType = LeaseType.CONTINUOUS

    private fun trackLeaseSelection() {
        // Falls back to the current moment if the input holds no date.
        val startDate = requireView().findViewById<IggloFancyInput>(R.id.lease_date).date
            ?: GregorianCalendar.getInstance()

        updateSearch { designated ->
            designated.copy(
                period_start = startDate,
                rental_type = leaseType
            )
        }

        // isEditing picks the event name, so edits and first confirmations are reported as
        // separate events.
        val action = if (isEditing) "Apartment lease type edited" else "Apartment lease type confirmed"

        Properties().apply {
            // A fixed US locale keeps the reported date text the same whatever the device language
            // is.
            val df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US)
            put("Apartment lease type", leaseType.toString())
            put("Apartment lease start date", df.format(startDate.time))
        }.also {
            AnalyticsTracker.track(action, it)
        }
    }

    private fun formatSubHeader(date: Optional<Calendar>): String {
        // Empty text is shown while the input holds no date; otherwise the date fills the format's
        // first argument.
        return if (date.isPresent()) subHeaderFormatter.format(arrayOf(date.get().time)) else ""
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        subHeaderFormatter = MessageFormat(getString(R.string.apartment_lease_sub_header_date), Locale.getDefault())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_apartment_lease_details, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A search without a rental type defaults to continuous, which also decides the radio
        // button checked below.
        leaseType = currentSearch.rental_type ?: LeaseType.CONTINUOUS

        requireView().findViewById<TextView>(R.id.lease_sub_title).run { text = text.toString().lowercase(Locale.getDefault()) }

        requireView().findViewById<RadioButton>(R.id.radio_leasetype_continuous).setOnClickListener {
            leaseType = LeaseType.CONTINUOUS
        }

        requireView().findViewById<RadioButton>(R.id.radio_leasetype_fixedterm).setOnClickListener {
            leaseType = LeaseType.FIXED_TERM
        }

        // Any other LeaseType value leaves both buttons unchecked, while leaseType keeps that
        // value until one is clicked.
        when (leaseType) {
            LeaseType.CONTINUOUS -> requireView().findViewById<RadioButton>(R.id.radio_leasetype_continuous).isChecked = true
            LeaseType.FIXED_TERM -> requireView().findViewById<RadioButton>(R.id.radio_leasetype_fixedterm).isChecked = true
            else -> { /* NO-OP */ }
        }

        val fancyInput = requireView().findViewById<IggloFancyInput>(R.id.lease_date)
        // The earliest pickable date is the moment the view is created; Calendar months are
        // zero-based, so month 0 in the upper bound is the first month.
        fancyInput.minDate = GregorianCalendar.getInstance()
        fancyInput.maxDate = GregorianCalendar(2100, 0, 1)

        fancyInput.dateChanges()
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe(
                { requireView().findViewById<TextView>(R.id.lease_sub_title_date).text = formatSubHeader(it) },
                { /* errors are ignored */ }
            )

        // This is assigned after dateChanges is subscribed, so any change this assignment emits
        // still reaches the subheader.
        fancyInput.date = currentSearch.period_start ?: GregorianCalendar.getInstance()

        requireView().findViewById<TextView>(R.id.lease_date_label).setText(R.string.search_tenancy_label)

        requireView().findViewById<Button>(R.id.ignore_button).setOnClickListener { dismiss() }
        requireView().findViewById<Button>(R.id.save_button).setOnClickListener {
            trackLeaseSelection()
            dismiss()
        }

        AnalyticsTracker.track("Apartment lease type dialog shown")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        restoreInstanceState(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Android requires requestFeature to be called before the window gets its content, which
        // is why the title bar is removed here rather than in onViewCreated.
        return super.onCreateDialog(savedInstanceState).also { dialog ->
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
