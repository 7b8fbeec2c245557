/*
 * Lets the user pick apartment features for the current search in a dialog of checkboxes plus a
 * "no preferences" box. One map from key to flag holds the selection. It is saved to and restored
 * from the instance bundle, seeded from the current search on first show, updated by every click,
 * and read both for the summary line and on confirm. Confirm writes the checked keys back into the
 * search and reports them to analytics, and cancel only dismisses.
 */
package app.profile.edit

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.LinearLayout
import app.extensions.AnalyticsTracker
import com.dravafen.igglo.R
import com.dravafen.igglo.util.applyTint
import com.dravafen.igglo.util.orSingletonList
import com.dravafen.igglo.util.setCheckedWithTint
import com.segment.analytics.Properties
import io.github.inflationx.calligraphy3.CalligraphyUtils
import io.github.inflationx.calligraphy3.TypefaceUtils
import kotlinx.android.synthetic.main.dialog_apartment_features.*
import state.instanceState
import state.restoreInstanceState
import state.saveInstanceState
import search.summary.SearchSummary
import search.summary.featureLabels
import search.summary.mapInPlace
import search.summary.sortedByComparator

class ApartmentFeaturesDialog : ApartmentBaseDialog() {
  /**
   * Held through the instanceState delegate so that saveInstanceState and restoreInstanceState
   * carry these flags across recreation; keys are feature keys plus "NO_PREFERENCES".
   */
  private val statesDelegate = instanceState(HashMap<String, Boolean>())
  private val states: MutableMap<String, Boolean> by statesDelegate

  /**
   * Maps each feature key to its localized label, sorted by label with the collator; it sets the
   * checkbox order and is the lookup the summary uses.
   */
  private lateinit var translatedFeatures: Map<String, String>
  private lateinit var font: Typeface

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.dialog_apartment_features, container, false)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Writes the flags map into the bundle that onViewCreated later restores from.
    saveInstanceState(outState)
  }

  override fun onViewCreated(view: View, bundle: Bundle?) {
    super.onViewCreated(view, bundle)
    val context = this.context ?: return
    translatedFeatures = featureLabels
        .mapInPlace(context)
        .sortedByComparator(SearchSummary.collator)
    // Loaded before the checkboxes are built, because createFeatureCheckBox applies it to each
    // one.
    font = TypefaceUtils.load(context.assets, "fonts/Effra-Bold.ttf")

    val initialFeatures =
        currentSearch.features ?: listOf()
    // After recreation the saved flags take precedence over the current search.
    val restored = bundle != null
    if (restored) restoreInstanceState(bundle)
    // On first show the box starts checked when the search lists no features or lists
    // "NO_PREFERENCES" itself; e.g. features [] checks it, ["X"] leaves it unchecked.
    no_preferences.setCheckedWithTint(if (restored) states["NO_PREFERENCES"] == true
        else (initialFeatures.contains("NO_PREFERENCES") or initialFeatures.isEmpty()))
    states["NO_PREFERENCES"] = no_preferences.isChecked

    val featureCheckBoxes = translatedFeatures.map { (key, value) ->
      if (!restored || key !in states) states[key] = initialFeatures.contains(key)
      createFeatureCheckBox(key, value)
    }
    val layoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
    layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.feature_check_box_margin)
    featureCheckBoxes.forEach { checkBox ->
      checkBoxes.addView(checkBox, layoutParams)
    }

    // Unchecks every checked feature box and sets all flags to false, then stores this box's own
    // new state, so "NO_PREFERENCES" is the only flag that can stay true.
    no_preferences.setOnClickListener {
      no_preferences.applyTint()
      featureCheckBoxes
          .filter { it.isChecked }
          .forEach { featureCheckBox ->
            featureCheckBox.setCheckedWithTint(false)
          }
      for (entry in states.entries) {
        entry.setValue(false)
      }
      states["NO_PREFERENCES"] = no_preferences.isChecked
      updateSummaryText()
    }

    featuresLabelText.setText(R.string.search_features_label)
    updateSummaryText()

    cancelButton.setOnClickListener{
      dismiss()
    }

    confirmButton.setOnClickListener{
      // Runs before dismiss so the search is updated from the flags while the dialog still holds
      // them.
      confirmSelection()
      dismiss()
    }

    AnalyticsTracker.track("Apartment features dialog shown")
  }

  /**
   * Collects every key whose flag is true, which can include "NO_PREFERENCES", stores them as the
   * search's features and sends them to analytics, with the event name chosen by whether an
   * existing search is being edited.
   */
  private fun confirmSelection() {
    val newFeatures = states.toList()
        .filter { it.second }
        .map { it.first }
    updateSearch { it.copy(features = newFeatures) }
    val event =
        if (isEditing) "Apartment features edited" else "Apartment features confirmed"
    AnalyticsTracker.track(event, Properties().apply {
      put("Apartment features list", newFeatures)
    })
  }

  /**
   * Looks up labels for the true flags, skips keys with no label, sorts the rest with the collator
   * and joins them with the separator; e.g. X=true, Y=false with label "Lift" for X gives "Lift".
   * An empty list goes through orSingletonList with the no-preference string.
   */
  private fun updateSummaryText() {
    summaryText.text = states
        .filter { it.value }
        .keys
        .mapNotNull(translatedFeatures::get)
        .sortedWith(SearchSummary.collator)
        .orSingletonList(getString(R.string.apartment_feature_no_preference))
        .joinToString(getString(R.string.apartment_feature_separator))
  }

  /**
   * Builds one checkbox for a feature key; its listener leaves "No preferences" checked only when
   * no feature flag is true.
   */
  private fun createFeatureCheckBox(key: String, label: String) =
      CheckBox(context).apply {
        setOnClickListener {
          no_preferences.setCheckedWithTint(false)
          states[key] = this.isChecked
          // "No preferences" is checked only while no feature is selected
          val checked = states
              .filterKeys { it != "NO_PREFERENCES" }
              .any { it.value }
          when {
            // Example: unchecking the last checked feature leaves no true feature flag, so the
            // else branch checks "No preferences" again.
            checked -> {
              no_preferences.setCheckedWithTint(false)
              states["NO_PREFERENCES"] = false
            }
            else -> {
              no_preferences.setCheckedWithTint(true)
              states["NO_PREFERENCES"] = true
            }
          }
          (it as CheckBox).applyTint()
          updateSummaryText()
        }
        text = label
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.feature_check_box_text_size))
        CalligraphyUtils.applyFontToTextView(this, font)
        // The non-null assertion holds because onViewCreated sets this key's flag before calling
        // here.
        setCheckedWithTint(states[key]!!)
      }

  override fun onViewStateRestored(bundle: Bundle?) {
    super.onViewStateRestored(bundle)
    // Runs after onViewCreated, which has already restored the same flags before building the
    // checkboxes.
    restoreInstanceState(bundle)
  }

  override fun onCreateDialog(bundle: Bundle?): Dialog {
    val dialog = super.onCreateDialog(bundle)

    val window = dialog.window
    // Removes the dialog's title bar; when the window is null nothing is requested.
    window?.requestFeature(Window.FEATURE_NO_TITLE)

    return dialog
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

}
