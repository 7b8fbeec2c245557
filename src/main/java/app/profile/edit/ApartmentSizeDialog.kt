/*
 * Lets the user pick room counts, housing types and an area range for a search, shows a live text
 * summary, and writes the choices back through updateSearch when Save is pressed. onViewCreated
 * fills selectedHousingTypes from currentSearch before it builds the checkboxes.
 * selectedSizeIndices changes only in onSizeChecked. Every checkbox change and area edit refreshes
 * the Save button state and the summary, and both read the two selection sets and the area inputs.
 * The listeners keep the housing "any" box and the individual type boxes from being checked at the
 * same time.
 */
package app.profile.edit

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R
import com.dravafen.igglo.util.applyTint
import com.dravafen.igglo.util.orSingletonList
import com.dravafen.igglo.util.setCheckedWithTint
import com.dravafen.igglo.view.IggloFancyInput
import com.segment.analytics.Properties
import com.uber.autodispose.android.lifecycle.autoDispose
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import io.github.inflationx.calligraphy3.TypefaceUtils
import java.text.MessageFormat
import java.util.SortedMap
import search.summary.housingTypeLabels
import search.summary.mapInPlace
import search.summary.roomLabels
import search.summary.sortedByComparator
import search.summary.SearchSummary

class ApartmentSizeDialog : ApartmentBaseDialog() {
    /**
     * Created in onAttach, so it exists before onViewCreated first calls updateSummary.
     */
    private lateinit var fmtHelper: SearchSummary

    /**
     * Room indices that are currently checked; this set is written to apartment_types on save.
     */
    private val selectedSizeIndices = mutableSetOf<Int>()
    /**
     * Assigned in buildSizeCheckboxes and keyed by room index in numericOrder.
     */
    private lateinit var localizedSizeTypes: SortedMap<Int, String>

    /**
     * Housing-type API keys the user has checked; an empty set means "any", and the "ANY" marker
     * is filtered out when the set is filled.
     */
    private val selectedHousingTypes = mutableSetOf<String>()
    private lateinit var localizedHousingTypes: Map<String, String>

    private fun submitFilter() {
        // A non-finite number becomes null, so that bound is saved as unset and left out of the
        // analytics properties.
        val areaMin = requireView().findViewById<IggloFancyInput>(R.id.min_area).number.takeIf { it.isFinite() }
        val areaMax = requireView().findViewById<IggloFancyInput>(R.id.max_area).number.takeIf { it.isFinite() }

        val apartmentSizes = selectedSizeIndices.toList()
        // With nothing selected, the list falls back to "ANY"; onViewCreated filters that marker
        // out again when the dialog reopens.
        val housingTypesOrAny = selectedHousingTypes.toList().orSingletonList("ANY")

        // All four fields are replaced together, so clearing an area input also removes a bound
        // that was saved before.
        updateSearch { it.copy(housing_types = housingTypesOrAny, apartment_types = apartmentSizes, min_size = areaMin, max_size = areaMax) }
        // The event name tells analytics whether a saved search or the draft was confirmed.
        val shownEvent = if(isEditing) {
            "Apartment size edited"
        } else {
            "Apartment size confirmed"
        }
        AnalyticsTracker.track(shownEvent, Properties().apply {
            areaMin?.let { put("Apartment min size", it) }
            areaMax?.let { put("Apartment max size", it) }
            // Room indices are sent as strings, e.g. {1, 3} becomes ["1", "3"].
            put("Apartment number of rooms", apartmentSizes.map { it.toString() })
            put("Apartment housing types", housingTypesOrAny)
        })
    }

    /**
     * The text itself is unused; both updates read the number values of the inputs directly.
     */
    private fun onAreaTextChanged(value: String) {
        updateSaveButton()
        updateSummary()
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    /**
     * Save is enabled only while the checks in updateSaveButton pass, so submitFilter runs with at
     * least one room, a housing choice and a valid range.
     */
    private fun onSaveClicked(view: View) {
        submitFilter()
        dismiss()
    }

    private fun buildSizeCheckboxes() {
        // Returns without building anything if the fragment has no context.
        val context = context ?: return

        // localized room labels in display order
        localizedSizeTypes = roomLabels.mapInPlace(context)
            .toSortedMap(SearchSummary.numericOrder)

        val apartmentTypes = currentSearch.apartment_types

        val labelFontBold = TypefaceUtils.load(context.assets, "fonts/Effra-Bold.ttf")

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = resources.getDimensionPixelSize(R.dimen.feature_check_box_margin)
        }
        // Even indices go to the left column and odd ones to the right, e.g. 0, 2, 4 on the left
        // and 1, 3 on the right, each column in sorted order.
        for ((sizeIndex, roomLabel) in localizedSizeTypes) {

            // add them up in layout container
            val destContainer: LinearLayout = when {

                sizeIndex % 2 == 0 -> requireView().findViewById(R.id.room_picker_left)

                else -> requireView().findViewById(R.id.room_picker_right)
            }

            val cbUi = CheckBox(ContextThemeWrapper(context, R.style.ApartmentSizeCheckboxStyle), null).apply {

                setText(
                    SpannableStringBuilder().append(
                        roomLabel,
                        CalligraphyTypefaceSpan(labelFontBold),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    ),
                    TextView.BufferType.SPANNABLE
                )
                setOnCheckedChangeListener { compoundButton, checked ->

                    onSizeChecked(sizeIndex, this, compoundButton, checked)
                }
                // The initial state comes from the apartment_types saved in currentSearch.
                setCheckedWithTint(apartmentTypes.contains(sizeIndex))
            }

            destContainer.addView(cbUi, layoutParams)
        }
    }

    private fun onSizeChecked(sizeIndex: Int, cbUi: CheckBox, compoundButton: CompoundButton, checked: Boolean) {

        // Because this is a set, repeated events change nothing: adding an index already present
        // or removing one that is absent leaves it as it was.
        if (checked) selectedSizeIndices += sizeIndex else selectedSizeIndices -= sizeIndex
        updateSaveButton()
        updateSummary()
        // Reapplies the tint after the state change so it matches the new checked value.
        cbUi.applyTint()
    }

    private fun buildHousingCheckboxes() {

        val context = context ?: return
        // Housing labels are sorted with SearchSummary.collator, unlike rooms, which use numeric
        // order.
        localizedHousingTypes = housingTypeLabels.mapInPlace(context).sortedByComparator(
            SearchSummary.collator
        )

        // Filled in the loop below; the "any" listener captures this same list, so it can uncheck
        // every type box created after it.
        val checkBoxList = mutableListOf<CheckBox>()
        val anyCheckbox: CheckBox = requireView().findViewById(R.id.housing_type_any)
        // "Any" starts checked exactly when no specific type was filled in from currentSearch.
        anyCheckbox.setCheckedWithTint(selectedHousingTypes.isEmpty())
        anyCheckbox.setOnCheckedChangeListener { compoundButton, checked ->
            onAnyHousingChecked(checkBoxList, compoundButton, checked)
        }

        val labelFontBold = TypefaceUtils.load(context.assets, "fonts/Effra-Bold.ttf")

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = resources.getDimensionPixelSize(R.dimen.feature_check_box_margin)
        }

        // Keys are the API values saved to the search; values are the labels shown to the user.
        for ((housingTypeApi, housingTypeLabel) in localizedHousingTypes) {

            // one checkbox per housing type
            val cbUi = CheckBox(
                ContextThemeWrapper(
                    context,
                    R.style.ApartmentSizeCheckboxStyle
                ), null
            ).apply {

                setText(
                    SpannableStringBuilder().append(
                        housingTypeLabel,
                        CalligraphyTypefaceSpan(labelFontBold),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    ),
                    TextView.BufferType.SPANNABLE
                )
                setOnCheckedChangeListener { compoundButton, checked ->

                    onHousingTypeChecked(housingTypeApi, this, compoundButton, checked)
                }

                val checked = housingTypeApi in selectedHousingTypes
                setCheckedWithTint(checked)
            }

            // All type boxes go into one shared container, and each is also kept in checkBoxList
            // for the "any" handler.
            requireView().findViewById<LinearLayout>(R.id.housing_type_layout).addView(cbUi, layoutParams)
            checkBoxList += cbUi
        }
    }

    private fun onHousingTypeChecked(housingTypeApi: String, cbUi: CheckBox, compoundButton: CompoundButton, checked: Boolean) {

        if (checked) {
            // Picking a specific type unchecks "any", so the two choices never stay checked
            // together.
            selectedHousingTypes += housingTypeApi
            requireView().findViewById<CheckBox>(R.id.housing_type_any).setCheckedWithTint(false)
        } else {
            // Unchecking the last type also leaves "any" unchecked, which disables Save until
            // something is chosen again.
            selectedHousingTypes -= housingTypeApi
        }
        updateSaveButton()
        updateSummary()
        cbUi.applyTint()
    }

    private fun onAnyHousingChecked(checkBoxList: List<CheckBox>, compoundButton: CompoundButton, checked: Boolean) {

        // Unchecking "any" changes no selection; only checking it clears every type box and the
        // set.
        if (checked) {
            checkBoxList.forEach { it.setCheckedWithTint(false) }
            selectedHousingTypes.clear()
        }
        updateSaveButton()
        updateSummary()
        requireView().findViewById<CheckBox>(R.id.housing_type_any).applyTint()
    }

    private fun updateSaveButton() {

        // The housing check passes with either a specific type or the "any" box.
        val anyHousingTypeSelected = selectedHousingTypes.isNotEmpty()
            || requireView().findViewById<CheckBox>(R.id.housing_type_any).isChecked
        val anySizeSelected = selectedSizeIndices.isNotEmpty()
        val isRangeValid = with(requireView()) {
            val minSize = findViewById<IggloFancyInput>(R.id.min_area).number
            val maxSize = findViewById<IggloFancyInput>(R.id.max_area).number

            // A bound that is not finite always passes; only two finite values are compared, e.g.
            // min 80 and max 50 makes the range invalid.
            !minSize.isFinite() || !maxSize.isFinite() || minSize <= maxSize
        }

        requireView().findViewById<Button>(R.id.save).isEnabled = anyHousingTypeSelected && anySizeSelected && isRangeValid
    }

    private fun updateSummary() {

        val textHeadline = requireView().findViewById<TextView>(R.id.summary)
        val areaMin = requireView().findViewById<IggloFancyInput>(R.id.min_area).number
        val areaMax = requireView().findViewById<IggloFancyInput>(R.id.max_area).number

        // Passes copies of the sets; the area numbers go in as they are, finite or not.
        textHeadline.text = fmtHelper.buildSummary(
            selectedHousingTypes.toList(),
            selectedSizeIndices.toList(),
            areaMin, areaMax
        )
    }

    // region overrides

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Needs a Context, so it is built here and not at construction.
        fmtHelper = SearchSummary(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_apartment_size, container, false)
    }

    override fun onStart() {
        super.onStart()

        bindFocusListener(requireView().findViewById<RelativeLayout>(R.id.container_for_layout))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rentStructureHeadline = view.findViewById<TextView>(R.id.headline)

        rentStructureHeadline.text = getString(R.string.apartment_size_dialog_header)
        // Runs before the selections are restored; later checkbox and area events refresh the
        // summary again.
        updateSummary()


        // static label parts
        view.findViewById<TextView>(R.id.size_separator).apply {
            // Lowercases whatever text the layout provides.
            text = text.toString().toLowerCase()
        }

        view.findViewById<TextView>(R.id.area_separator).apply {
            text = text.toString().toLowerCase()
        }

        val areaMin = view.findViewById<IggloFancyInput>(R.id.min_area)
        val areaMax = view.findViewById<IggloFancyInput>(R.id.max_area)

        // Edits in either field go to one handler, and the subscription ends at the ON_DESTROY
        // event of the view lifecycle.
        areaMin.textChanges()
            .mergeWith(areaMax.textChanges())
            .autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
            .subscribe(::onAreaTextChanged, ::onAreaError)


        // The unit fills the first placeholder of the format string, and the whole label is
        // lowercased.
        view.findViewById<TextView>(R.id.input_unit).text =  MessageFormat(getString(R.string.apartment_size_area_label))
            .format(arrayOf("m²"))
            .toLowerCase()


        // Saved bounds are restored before the checkboxes are built; a null bound leaves the field
        // untouched.
        currentSearch.min_size?.let { areaMin.number = it.toDouble() }
        currentSearch.max_size?.let { areaMax.number = it.toDouble() }

        // "ANY" is a stored marker, not a real type, so it is dropped here; the set filled here
        // decides whether the "any" box starts checked.
        currentSearch.housing_types.filterTo(mutableListOf()) { it != "ANY" }
            .forEach { selectedHousingTypes += it }


        // Must run after the set is filled, because both the "any" box and each type box read it.
        buildHousingCheckboxes()
        buildSizeCheckboxes()

        view.findViewById<Button>(R.id.cancel).setOnClickListener(::onCancelClicked)
        view.findViewById<Button>(R.id.save).setOnClickListener(::onSaveClicked)
        val shownEvent = "Apartment size dialog shown"
        // Logged every time the view is created, including after recreation.
        AnalyticsTracker.track(shownEvent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return (super.onCreateDialog(savedInstanceState)).apply {
            // Requested on the new dialog before any content is set, as the window feature API
            // requires.
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    // errors of the area text streams are ignored
    private fun onAreaError(error: Throwable) {

    }
    // endregion
}
