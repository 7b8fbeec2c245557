/*
 * Country entry ordered suggested-first, then by name, with an id that keeps suggested and regular
 * copies of one country apart.
 */
package app.profile.edit

import app.extensions.StableIdItem

data class Country(val code: String, val name: String, val suggested: Boolean): StableIdItem<Country> {
    override val stableId get() = "$code $suggested"
    override fun compareTo(other: Country) = when {
        suggested && !other.suggested -> -1
        !suggested && other.suggested -> 1
        else -> name.compareTo(other.name)
    }
}
