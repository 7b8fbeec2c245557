/*
 * Turns a Search and its parts into readable text for the search's editable entries. Format
 * strings, labels, fonts and text sizes are resolved once from the Context while the object is
 * constructed. The formatting functions then combine Search fields with them. The init block
 * registers four Entry objects on the EntryHolder, each pairing a predicate over the Search with a
 * function that produces that entry's text. Room labels are ordered numerically, and housing and
 * feature names by a locale collator.
 */
package search.summary

import android.content.Context
import android.graphics.Typeface
import android.icu.text.Collator
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import app.profile.edit.ApartmentFeaturesDialog
import app.profile.edit.ApartmentPriceDialog
import app.profile.edit.ApartmentSizeDialog
import app.profile.edit.LeaseDetailsDialog
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.internals.SearchManager.EditOperationTag
import com.dravafen.igglo.model.LeaseType
import com.dravafen.igglo.model.OfferedApartment
import com.dravafen.igglo.model.Search
import com.dravafen.igglo.view.editableItem.Entry
import com.dravafen.igglo.view.editableItem.EntryHolder
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import io.github.inflationx.calligraphy3.TypefaceUtils
import java.text.DateFormat
import java.text.MessageFormat
import java.util.Calendar
import java.util.Comparator
import kotlin.math.max
import kotlin.math.roundToLong
import lease.LeaseTypeLabel

class SearchSummary(context: Context) : EntryHolder<Search, SearchManager.EditOperationTag>() {
    /**
     * This must stay above the other fields, because their initializers call resourceString, which
     * reads it; properties initialize in declaration order.
     */
    private val appContext = context

    /**
     * roomText fills this with the labels for the smallest and largest room counts.
     */
    private val rangeFormat = resourceString(R.string.apartment_size_sub_header_type_range)

    /**
     * Used when only a minimum area is finite; it gets the rounded minimum and the unit.
     */
    private val minOnlyFormat = resourceString(R.string.apartment_size_sub_header_min_no_max_size)

    /**
     * Used when only a maximum area is finite; it gets the rounded maximum and the unit.
     */
    private val maxOnlyFormat = resourceString(R.string.apartment_size_sub_header_no_min_max_size)

    /**
     * describeOffer fills this with one area and its unit.
     */
    private val oneSizeFormat = resourceString(R.string.apartment_size_one_size)

    /**
     * Used when both bounds are finite; it gets the rounded minimum, the rounded maximum and the
     * unit.
     */
    private val minMaxFormat = resourceString(R.string.apartment_size_sub_header_min_max_size)

    /**
     * Joins housing names inside a summary, and joins summary parts when no separator is passed.
     */
    private val sizeSeparator = resourceString(R.string.apartment_size_sub_header_separator)

    private val featureSeparator = resourceString(R.string.apartment_feature_separator)
    /**
     * Shown when a features list is present but empty.
     */
    private val noPreferenceText = resourceString(R.string.apartment_feature_no_preference)

    private val priceFormat = resourceString(R.string.apartment_price_with_unit)

    fun formatPrice(price: Int, unit: String = "€"): String = MessageFormat.format(priceFormat, price, unit)

    /**
     * Receives a whole number of days.
     */
    private val daysLeftFormat = resourceString(R.string.map_view_marker_days_remaining_text)
    /**
     * Returns an empty string when there is no expiry. Integer division truncates, so 36 hours
     * left gives 129600 seconds and 1 day. A past expiry is clamped to 0.
     */
    fun daysLeft(search: Search): String {
        val expDate = search.expires ?: return ""
        val secondsLeft = (expDate.timeInMillis - System.currentTimeMillis()) / 1000L
        val daysLeft = max(0L, secondsLeft / 60 / 60 / 24)
        return MessageFormat.format(daysLeftFormat, daysLeft)
    }

    private val housingTypes = LeaseTypeLabel.create(context)

    /**
     * The !! throws if no label exists for the type.
     */
    fun leaseTypeLabel(type: LeaseType): String = housingTypes.find { it.leaseType == type }!!.label

    private val areaUnits = AreaUnitLabel.createLabels(context)

    /**
     * Names are resolved first and then ordered by collating the codes, not the localized names.
     * Lookups are unaffected; only iteration order follows the codes.
     */
    private val housingTypeNames = housingTypeLabels.mapInPlace(context).sortedByComparator(collator)
    private val roomCountLabels = roomLabels.mapInPlace(context).toSortedMap(numericOrder)

    /**
     * Uses a short date style and formats in the calendar's own time zone, not the device's.
     */
    fun calendarText(date: Calendar): String =
        DateFormat.getDateInstance(DateFormat.SHORT).apply { timeZone = date.timeZone }.format(date.time)

    /**
     * Describes the offer. The separator can be overridden and defaults to the size separator.
     */
    fun describeOffer(offeredApartment: OfferedApartment, separator: String?): String {
        // An unknown housing type falls back to its raw code. A missing room label is dropped by
        // listOfNotNull. An unknown area unit leaves the unit empty. Blank parts are removed, so
        // no separator is doubled.
        return listOfNotNull(housingTypeNames[offeredApartment.housing_type]
            ?: offeredApartment.housing_type,
            roomCountLabels[offeredApartment.apartment_type],
            MessageFormat.format(oneSizeFormat,
                offeredApartment.area,
                areaUnits[offeredApartment.area_unit]?.localizedUnit ?: ""))
            .filter { !it.isBlank() }
            .joinToString(separator = separator ?: sizeSeparator)
    }

    /**
     * Describes the search. The separator can be overridden and defaults to the size separator.
     */
    fun summarize(search: Search, separator: String? = null) =
        buildSummary(search.housing_types,
            search.apartment_types,
            search.min_size,
            search.max_size,
            separator = separator)

    /**
     * Bold is used for the lease label and regular for the date after it.
     */
    private val boldTypeface: Typeface = TypefaceUtils.load(context.assets, "fonts/Effra-Bold.ttf")
    private val regularTypeface: Typeface = TypefaceUtils.load(context.assets, "fonts/Avenir-Book.otf")
    private val primarySize =
        context.resources.getDimensionPixelSize(R.dimen.search_feature_value_primary_text_size)
    private val secondarySize =
        context.resources.getDimensionPixelSize(R.dimen.search_feature_value_secondary_text_size)

    /**
     * Produces the label, a space and the start date as one styled sequence. The label gets the
     * primary size in bold; the space and date get the secondary size in regular type.
     */
    private fun leaseSummary(search: Search): CharSequence {
        // Both !! rely on the LEASE_TYPE entry being shown only when rental_type and period_start
        // are non-null.
        val type = search.rental_type!!
        val label = leaseTypeLabel(type)
        val text = calendarText(search.period_start!!)

        val builder = SpannableStringBuilder()
        builder.append(label)
        builder.append(" ")
        builder.append(text)

        // Span ends are exclusive. With a 4-character label and an 8-character date, the label
        // spans 0–4 and the rest spans 4–13, which is the whole builder.
        builder.setSpan(AbsoluteSizeSpan(primarySize), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(AbsoluteSizeSpan(secondarySize), label.length, (label.length + 1) + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(CalligraphyTypefaceSpan(boldTypeface), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(CalligraphyTypefaceSpan(regularTypeface), label.length,
            (label.length + 1) + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return builder
    }

    /**
     * NaN marks a missing bound, and infinities count as missing too. roundToLong rounds to the
     * nearest value, so 30.5 becomes 31. With neither bound finite the result is empty.
     */
    private fun sizeRange(min: Double, max: Double, unit: String): String {
        return when {
            min.isFinite() && max.isFinite() -> MessageFormat.format(
                minMaxFormat, min.roundToLong().toInt(), max.roundToLong().toInt(), unit)
            min.isFinite() -> MessageFormat.format(minOnlyFormat,
                min.roundToLong().toInt(),
                unit)
            max.isFinite() -> MessageFormat.format(maxOnlyFormat,
                max.roundToLong().toInt(),
                unit)
            else -> ""
        }
    }

    /**
     * With one count, the result is its label, or empty when there is none. With several, input
     * order does not matter: [3, 1, 2] gives the labels for 1 and 3. An empty list gives empty
     * text.
     */
    private fun roomText(apartmentTypes: List<Int>): String {
        val rooms = when {
            apartmentTypes.size == 1 -> roomCountLabels[apartmentTypes.first()] ?: ""
            apartmentTypes.size > 1 ->
                MessageFormat.format(rangeFormat,
                    roomCountLabels[apartmentTypes.minOrNull()],
                    roomCountLabels[apartmentTypes.maxOrNull()])

            else -> ""
        }

        return rooms
    }

    fun buildSummary(housingTypes: List<String>,
                     apartmentSizes: List<Int>,
                     areaMin: Double?,
                     areaMax: Double?,
                     unit: String = "m²",
                     separator: String? = null,
    ): String {
        // "ANY" is dropped. Other codes resolve to names, falling back to the code itself, and are
        // sorted by collating the names. They are always joined with sizeSeparator, even when a
        // separator is passed.
        val housing = housingTypes
            .filter { it != "ANY" }
            .map { housingTypeNames[it] ?: it }
            .sortedWith(collator)
            .joinToString(separator = sizeSeparator)

        val rooms = roomText(apartmentSizes)

        // Null bounds become NaN, which sizeRange treats as missing.
        val range = sizeRange(areaMin ?: Double.NaN,
            areaMax ?: Double.NaN,
            unit)

        // Empty parts are skipped, so a search with nothing set yields an empty string.
        return listOf(housing, rooms, range)
            .filterNot { it.isBlank() }
            .joinToString(separator = separator ?: sizeSeparator)
    }

    private fun resourceString(id: Int): String = appContext.resources.getString(id)

    /**
     * Null means no choice was made and shows nothing; an empty list means no preference.
     */
    private fun joinFeatures(labels: List<String>?) = when {
        labels == null -> ""
        labels.isEmpty() -> noPreferenceText
        else -> labels.joinToString(separator = featureSeparator)
    }

    private fun featureText(features: List<String>?): String = featureLabels(features).let {
        joinFeatures(it)
    }

    /**
     * Returns the remaining fraction of the paid period: purchased 0, expires 100 and now 25 gives
     * 75/100 = 0.75. The result is clamped to 0..1, and 0 is returned when either time is missing.
     * The duration is at least 1, so equal times do not divide by zero.
     */
    fun searchProgress(search: Search): Float {
        val expires = search.expires?.timeInMillis ?: return 0f
        val purchased = search.purchased?.timeInMillis ?: return 0f
        val duration = max(1L, expires - purchased)
        return ((expires - System.currentTimeMillis()).toFloat() / duration).coerceIn(0f, 1f)
    }

    /**
     * Null is treated as empty. Codes without a label are dropped, and the rest are resolved and
     * sorted by the collator.
     */
    fun featureLabels(featureCodes: List<String>?): List<String> =
        (featureCodes ?: emptyList()).mapNotNull {
            featureLabels[it]
        }.map {
            resourceString(it)
        }.sortedWith(collator)

    init {
        // Entries are listed in the order size, features, tenancy, monthly rent. Each predicate
        // checks the Search fields that its text function reads.
        entries = listOf(
            // Size
            Entry(EditOperationTag.SIZE,
                labelResourceId = R.string.search_size_label,
                hintResourceId = R.string.search_size_hint,
                validationFunction = { search ->
                    search.min_size != null
                            || search.max_size != null
                            || search.apartment_types.isNotEmpty()
                },
                updateFunction = { summarize(it) },
                dialogFactory = ::ApartmentSizeDialog),

            // Features
            Entry(EditOperationTag.FEATURES,
                labelResourceId = R.string.search_features_label,
                hintResourceId = R.string.search_features_hint,
                validationFunction = { it.features != null },
                updateFunction = { featureText(it.features) },
                dialogFactory = ::ApartmentFeaturesDialog,
                prepareTextView = { textView,search->
                    if(search.search_id == null){
                        // The one-line ellipsized sub header applies only while search_id is null.
                        textView?.maxLines=1
                        textView?.ellipsize=TextUtils.TruncateAt.END
                    }
                }
                ),

            // Tenancy
            Entry(EditOperationTag.LEASE_TYPE,
                labelResourceId = R.string.search_tenancy_label,
                hintResourceId = R.string.search_tenancy_hint,
                validationFunction = { it.rental_type != null && it.period_start != null },
                updateFunction = { leaseSummary(it) },
                dialogFactory = ::LeaseDetailsDialog),

            // Monthly rent
            Entry(EditOperationTag.MONTHLY_RENT,
                labelResourceId = R.string.search_price_label,
                hintResourceId = R.string.search_price_hint,
                validationFunction = { search -> search.monthly_rent > 0 },
                updateFunction = { search ->
                    formatPrice(search.monthly_rent)
                },
                dialogFactory = ::ApartmentPriceDialog),
        )
    }

    companion object {
        // Orders room counts numerically
        val numericOrder = Comparator<Int> { o1, o2 -> o1 - o2 }

        /**
         * Each access builds a new collator for the current default locale. It uses the ICU
         * collator on API 24 and above and the java.text one below; both compare Objects.
         */
        val collator: Comparator<Any>
            get() = when {
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N -> Collator.getInstance()
                else -> java.text.Collator.getInstance()
            }
    }
}
