/*
 * Holds lookup maps from room counts and from feature and housing-type codes to string resource
 * ids, plus two map helpers. A caller first resolves the ids to text with a Context, then can
 * reorder the entries by key into an insertion-ordered map.
 */
package search.summary

import android.content.Context
import com.dravafen.igglo.R
import java.util.Comparator
import java.util.LinkedHashMap

/**
 * Only room counts 0 through 6 have labels, so any other count looks up as null.
 */
val roomLabels = mapOf(
    0 to R.string.apartment_size_rooms_0,
    1 to R.string.apartment_size_rooms_1,
    2 to R.string.apartment_size_rooms_2,
    3 to R.string.apartment_size_rooms_3,
    4 to R.string.apartment_size_rooms_4,
    5 to R.string.apartment_size_rooms_5,
    6 to R.string.apartment_size_rooms_6
)

/**
 * A feature code missing from this map has no label, and lookups for it return null.
 */
val featureLabels = mapOf(
    "ACCESSIBLE" to R.string.apartment_feature_accessible,
    "BALCONY" to R.string.apartment_feature_balcony,
    "DISHWASHER" to R.string.apartment_feature_dishwasher,
    "ELEVATOR" to R.string.apartment_feature_elevator,
    "FURNISHED" to R.string.apartment_feature_furnished,
    "PARKING" to R.string.apartment_feature_parking,
    "SAUNA" to R.string.apartment_feature_sauna,
    "STORAGE" to R.string.apartment_feature_storage,
    "WASHING_MACHINE" to R.string.apartment_feature_washing_machine
)

val housingTypeLabels = mapOf(
    "FLAT" to R.string.apartment_size_housing_type_flat,
    "DETACHED_HOUSE" to R.string.apartment_size_housing_type_detached_house,
    "SEMI_DETACHED_HOUSE" to R.string.apartment_size_housing_type_semi_detached_house
)

// Resolves the string resource ids of the values into a new map
fun <K> Map<K, Int>.mapInPlace(context: Context): Map<K, String> {
    // Keys are kept as they are; getString throws if an id does not name a string resource.
    return mapValues { context.getString(it.value) }
}

/**
 * Only keys are compared and values are ignored; the comparator takes Any, so keys of any type
 * work.
 */
fun <K : Any, V> Map<K, out V>.sortedByComparator(cmp: Comparator<Any>): LinkedHashMap<K, V> {
    // sortedWith is stable, though map keys are already distinct, so ties do not arise.
    val sorted = toList().sortedWith(
        Comparator<Pair<K, V>>
        { (k1, _), (k2, _) ->
            cmp.compare(k1, k2)
        }
    )
    // LinkedHashMap keeps insertion order, so iterating the result follows the comparator's order.
    val result = LinkedHashMap<K, V>(sorted.size)
    result.putAll(sorted)
    return result
}
