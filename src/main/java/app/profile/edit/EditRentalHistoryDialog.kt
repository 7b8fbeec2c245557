/*
 * Shows a fullscreen dialog for adding, editing or deleting one rental history entry, and reports
 * the result to the parent fragment through HistoryListener. An existing entry arrives as Moshi
 * JSON in the fragment arguments, which fills the fields in onViewCreated and also switches the
 * dialog into edit mode. Every field change feeds one merged Rx stream that calls refreshUi, which
 * recomputes the summary, the end-date visibility and whether Save is enabled. The chosen country
 * code is kept as instance state and redrawn after restore, and Save or Delete rebuild a
 * HistoryItem from the current field values.
 */
package app.profile.edit

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import app.dialog.DeleteRentalHistoryDialog
import app.dialog.FullscreenDialog
import app.extensions.RestClient
import app.extensions.isAfterNextMonthStart
import app.profile.showDialogFragment
import com.jakewharton.rxbinding3.widget.checkedChanges
import state.instanceState
import state.restoreInstanceState
import state.saveInstanceState
import com.dravafen.igglo.R
import com.dravafen.igglo.model.HistoryItem
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.orSingletonList
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setInvisible
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.Observable
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.android.synthetic.main.dialog_edit_rental_history.*

class EditRentalHistoryDialog : AnalyticsFragment(), CountrySelectionDialog.OnCountrySelectedListener, FullscreenDialog.Listener {

    private val TAG = "EditRentalHistoryDialog"
    // Set in onViewCreated before the first refreshUi, which reads it when every address part is
    // blank.
    private lateinit var emptyString : String

    private val historyItemArgKey = "HISTORY_ITEM"
    private var itemId: String? = null

    // End date stored for a rental that is still current
    private val farFutureDate = GregorianCalendar(2100, 0, 0, 0, 0, 0)

    // Stored through instanceState so saveInstanceState and restoreInstanceState carry it across
    // recreation; an empty code means no country has been chosen and fails validation.
    private var countryCode: String by instanceState("")

    // Implemented by the parent fragment, which is looked up with a safe cast at each call, so a
    // parent that does not implement it just gets no callback.
    interface HistoryListener {
        fun onAdd(item: HistoryItem)
        fun onEdit(item: HistoryItem)
        fun onDelete(item : HistoryItem)
    }

    override fun onCountrySelected(countryCode: String) {
        this.countryCode = countryCode
        updateCountryField()
    }

    // Serialises the item to JSON in the arguments so it survives recreation; calling this is also
    // what makes isEditing true, even if the JSON later fails to parse.
    fun setHistoryItem(historyItem: HistoryItem) {
        val bundle = Bundle()
        bundle.putString(historyItemArgKey, RestClient.moshiConverter.adapter(HistoryItem::class.java)?.toJson(historyItem))
        arguments = bundle
    }

    override fun onButtonClick(dialog: FullscreenDialog, button: FullscreenDialog.ButtonType) {
        // Only the primary button of the delete confirmation counts; the deleted item is built
        // from the current field values with the loaded itemId.
        if(dialog is DeleteRentalHistoryDialog && button == FullscreenDialog.ButtonType.PRIMARY_BUTTON) {
            val historyListener = parentFragment as? HistoryListener
            historyListener?.onDelete(buildHistoryItem())
            dismiss()
        }
    }

    override fun onDialogDismissed(dialog: FullscreenDialog) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_rental_history, container, false)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Reapplied on every start so the dialog window fills the screen.
        dialog?.window?.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        bindFocusListener(dialog_edit_rental_history_root)
        dialog_edit_rental_history_root.requestFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyString = getString(R.string.profile_edit_no_value_subtitle)

        title_text.text = getString(R.string.profile_view_rental_history_title)
        close_button.setOnClickListener { dismiss() }

        save_button.setOnClickListener { notifyListener() }

        dialog_edit_rental_history_period_label.text = getString(R.string.rental_history_dialog_dates_label).toLowerCase()

        dialog_edit_rental_history_to_current.disableEditing()

        // With no arguments the fields stay empty and the dialog acts as an add form.
        arguments?.getString(historyItemArgKey)?.let {
            val item = RestClient.moshiConverter.adapter(HistoryItem::class.java)?.fromJson(it)
            item?.let {
                itemId = item.item_id
                dialog_edit_rental_history_address.text = item.address
                dialog_edit_rental_history_postal_code.text = item.postal_code
                dialog_edit_rental_history_city.text = item.city
                dialog_edit_rental_history_from_date_input.date = item.from
                // An end date that isAfterNextMonthStart is treated as a current rental, so the
                // checkbox is ticked and the end-date field is left empty.
                if(item.to != null && item.to.isAfterNextMonthStart) {
                    dialog_edit_rental_history_current_checkbox.isChecked = true
                } else {
                    dialog_edit_rental_history_to_date_input.date = item.to
                }

                countryCode = item.country
                updateCountryField()
            }
        }

        // Delete is offered only when an existing item was passed in.
        dialog_edit_rental_history_delete_button.setGone(!isEditing())
        dialog_edit_rental_history_delete_button.setOnClickListener {
            showDeleteConfirm()
        }

        dialog_edit_rental_history_country_input.disableEditing(false)
        dialog_edit_rental_history_country_button.setOnClickListener {
            dialog_edit_rental_history_root.requestFocus()
            CountrySelectionDialog().showDialogFragment(childFragmentManager)
        }

         // Any change in any of the seven inputs reruns refreshUi; the subscription is disposed
         // when the view lifecycle reaches ON_DESTROY.
         Observable.merge(
                listOf(
                        dialog_edit_rental_history_address.textChanges(),
                        dialog_edit_rental_history_postal_code.textChanges(),
                        dialog_edit_rental_history_city.textChanges(),
                        dialog_edit_rental_history_from_date_input.dateChanges(),
                        dialog_edit_rental_history_to_date_input.dateChanges(),
                        dialog_edit_rental_history_country_input.textChanges(),
                        dialog_edit_rental_history_current_checkbox.checkedChanges()
                )
        )
                .autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
                .subscribe({ refreshUi() }){ throwable: Throwable -> LogUtil.errorWithThrowable(TAG,"merge onError", throwable) }

        refreshUi()

        // This replaces the always-visible soft input mode set in onCreateDialog, so the keyboard
        // starts hidden.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs after onViewCreated, so a saved country choice overrides the one loaded from the
        // arguments, and the country field and save state are redrawn to match.
        restoreInstanceState(savedInstanceState)
        updateCountryField()
        refreshUi()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // A ticked current checkbox stores farFutureDate instead of the end-date field; itemId stays
    // null for a new entry.
    private fun buildHistoryItem() = HistoryItem(
            itemId,
            dialog_edit_rental_history_from_date_input.date,
            if (isCurrentChecked()) farFutureDate else dialog_edit_rental_history_to_date_input.date,
            dialog_edit_rental_history_address.text,
            dialog_edit_rental_history_city.text,
            dialog_edit_rental_history_postal_code.text,
            countryCode,
            "")

    private fun showDeleteConfirm() {
        DeleteRentalHistoryDialog().showDialogFragment(childFragmentManager)
    }

    // The dialog is dismissed even when the parent is not a HistoryListener.
    private fun notifyListener() {
        (parentFragment as? HistoryListener)?.let {
            if(isEditing()) {
                it.onEdit(buildHistoryItem())
            } else {
                it.onAdd(buildHistoryItem())
            }
        }
        dismiss()
    }

    private fun setSummary(sum : CharSequence) {
        summary_text?.text = sum
    }

    // Also called from validateInputs' caller on every input change, so the period label colour is
    // refreshed as a side effect.
    private fun  refreshUi(){
        save_button.isEnabled = validateInputs()

        dialog_edit_rental_history_to_date_input.setInvisible(isCurrentChecked())
        dialog_edit_rental_history_to_current.setInvisible(!isCurrentChecked())

        // Blank parts are dropped and the rest joined with ", ", e.g. "Main St 1", "" and "Oslo"
        // give "Main St 1, Oslo"; an all-blank list is handed to orSingletonList with the no-value
        // subtitle.
        setSummary(listOf(dialog_edit_rental_history_address.text, dialog_edit_rental_history_postal_code.text, dialog_edit_rental_history_city.text).filterNot(String::isBlank).orSingletonList(emptyString).joinToString())
    }

    private fun isCurrentChecked() = dialog_edit_rental_history_current_checkbox.isChecked

    // Depends only on the presence of the argument key, not on whether its JSON parsed.
    private fun isEditing(): Boolean = arguments?.containsKey(historyItemArgKey) ?: false


    private fun updateCountryField() {
        if(countryCode.isNotEmpty()){
            // Locale("", code).displayCountry gives the name in the device language, e.g. "SE"
            // shows as "Sweden" on an English device.
            dialog_edit_rental_history_country_input.text = Locale("", countryCode).displayCountry
        } else {
            dialog_edit_rental_history_country_input.text = ""
        }
    }


    private fun validateInputs() : Boolean{
        val addressValid = !dialog_edit_rental_history_address.text.isBlank()
        val postalValid = !dialog_edit_rental_history_postal_code.text.isBlank()
        val cityValid = !dialog_edit_rental_history_city.text.isBlank()
        val countryValid = countryCode.isNotEmpty()

        val startDate = dialog_edit_rental_history_from_date_input.date
        val endDate = dialog_edit_rental_history_to_date_input.date
        val now  = GregorianCalendar()

        // The start must lie before the current moment.
        val hasValidFrom = startDate != null && startDate < now
        // Without the current checkbox the end must be after the start and before now, e.g. a
        // start last year and an end last month is valid, while an end before the start is not.
        val hasValidTo = isCurrentChecked() || (endDate != null && startDate != null &&  endDate > startDate &&  endDate < now)

        // && binds tighter than ||, so the label is in error unless the dates are all still empty
        // with current unticked, or both date checks pass.
        var isError = !(startDate == null && endDate == null && !isCurrentChecked() || hasValidFrom && hasValidTo)

        val color = if (isError) R.color.awesome else R.color.tealish_two
        context?.let{
            dialog_edit_rental_history_period_label.setTextColor(ResourcesCompat.getColor(resources, color, it.theme))
        }

        // The label colour is set above regardless of the result, so Save can be disabled by an
        // address field while the period label shows no error.
        return addressValid && postalValid && cityValid && countryValid && hasValidFrom && hasValidTo
    }
}
