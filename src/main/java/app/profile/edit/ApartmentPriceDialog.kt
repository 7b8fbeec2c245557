/*
 * Shows a dialog that asks for an apartment's monthly rent in euros, fills it from the current
 * search and writes the whole-number rent back through updateSearch. onCreateDialog drops the
 * title and keeps the keyboard open. onViewCreated wires the input, the buttons and a text-change
 * stream that enables confirm only for a positive finite price. onStart centres the card once the
 * window is sized. Confirm and the keyboard's Done key both call saveRent and then dismiss, while
 * cancel dismisses without saving.
 */
package app.profile.edit

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.IggloFancyInput
import com.segment.analytics.Properties
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

class ApartmentPriceDialog: ApartmentBaseDialog() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_apartment_price, container, false)
    }


    override fun onStart() {
        super.onStart()

        // This runs in onStart after super.onStart rather than in onViewCreated, so the window has
        // already been sized when the card is centred.
        val cardView = requireView().findViewById<LinearLayout>(R.id.apartment_price_rent_card)
        configureLayout(cardView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.apartment_price_title).text = getString(R.string.apartment_price_dialog_header)

        val rentInput = requireView().findViewById<IggloFancyInput>(R.id.price_input)
        rentInput.unit = currencySymbol
        (rentInput.findViewById<View>(R.id.text_field) as EditText).apply {
            // Done on a single line shows a Done key instead of inserting newlines, and the
            // listener below handles that key.
            imeOptions = EditorInfo.IME_ACTION_DONE
            maxLines = 1

            setOnEditorActionListener { _, actionId, _ ->
                var isHandled = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Only a positive number saves and closes the dialog, and NaN compares false
                    // here, so a zero or NaN value keeps the dialog open.
                    if (requireView().findViewById<IggloFancyInput>(R.id.price_input).number > 0.0) {
                        saveRent()
                        dismiss()
                    }

                    // Done counts as handled even when the price is rejected, so the editor does
                    // not also run its default Done behaviour.
                    isHandled = true
                }

                isHandled
            }
        }

        // Input observables

        val onTextChangeObservable = rentInput
            .textChanges()
            .map { readPriceInput(it) }
            .map { isValidPrice(it) }

        // Disposed when the view lifecycle reaches ON_DESTROY
        onTextChangeObservable
            .`as`(AutoDispose.autoDisposable<Boolean>(AndroidLifecycleScopeProvider.from(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe(
                { setSubmitEnabled(it) },
                { logTextChangeError(it) }
            )

        // Filling previous values
        val rent = currentSearch.monthly_rent
        // A stored rent of 0 or less counts as unset, which leaves the field empty instead of
        // showing 0.
        if (rent > 0) {
            requireView().findViewById<IggloFancyInput>(R.id.price_input).number = rent.toDouble()
        }

        // Button clicks

        requireView().findViewById<Button>(R.id.apartmet_price_cancel_button)
            .setOnClickListener { it -> onCancelClick(it) }

        requireView().findViewById<Button>(R.id.apartment_price_confirm_button)
            .setOnClickListener { it -> onConfirmClick(it) }

        // This is tracked on every view creation, so a recreated view is counted again.
        AnalyticsTracker.track("Apartment monthly rent dialog shown")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // The soft keyboard stays open when the dialog appears, so the price can be typed at once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        return dialog
    }

    // Internal logic

    /**
     * The window fills the screen (see ApartmentBaseDialog.onStart), so the rent card is centred
     * in it once the window exists.
     */
    private fun configureLayout(cardView: LinearLayout) {
        (cardView.layoutParams as? FrameLayout.LayoutParams)?.let {
            // Centring needs FrameLayout params; with any other parent type the cast gives null
            // and the card keeps its inflated layout.
            it.gravity = Gravity.CENTER
            // Assigning the params back makes the view request a new layout with the changed
            // gravity.
            cardView.layoutParams = it
        }
    }

    /**
     * This is passed as the input's unit; the stored rent itself is a bare integer.
     */
    private val currencySymbol = "€"

    private fun saveRent() {
        val rentInput = requireView().findViewById<IggloFancyInput>(R.id.price_input)

        val rent = rentInput.number.let {
            // The value is truncated toward zero, so 850.75 becomes 850. NaN and infinite values
            // are stored as 0, and finite values beyond Int range clamp to Int.MAX_VALUE or
            // Int.MIN_VALUE.
            if (!it.isInfinite() && !it.isNaN()) it.toInt() else 0
        }

        // Only monthly_rent changes; copy keeps the other search fields.
        updateSearch { it.copy(monthly_rent = rent) }

        // The event name depends on isEditing, so edits and first entries are tracked apart, each
        // with the stored integer as a property.
        var title = if (isEditing) "Apartment monthly rent edited" else "Apartment monthly rent confirmed"
        AnalyticsTracker.track(title, Properties().apply { put("Apartment monthly rent", rent) })
    }

    private fun readPriceInput(text: String): Double {
        // The emitted text is not parsed here. Each emission reads the input's current number, so
        // validity follows the widget's own parsing.
        return requireView().findViewById<IggloFancyInput>(R.id.price_input).number
    }

    private fun isValidPrice(price: Double): Boolean {
        // For example, 0.0 or NaN disables confirm and 850.0 enables it. The subscription in
        // onViewCreated applies the result through setSubmitEnabled and sends stream errors to
        // logTextChangeError.
        return !price.isInfinite() && !price.isNaN() && price > 0.0
    }

    private fun setSubmitEnabled(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.apartment_price_confirm_button).isEnabled = enabled
    }

    private fun logTextChangeError(e: Throwable) {
        LogUtil.errorWithThrowable("ApartmentPriceDialog", "textChanges onError", e)
    }

    // UI event handlers

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun onConfirmClick(view: View) {
        // Unlike Done, this path makes no positive check of its own. It relies on setSubmitEnabled
        // having disabled the button for invalid input.
        saveRent()
        dismiss()
    }
}
