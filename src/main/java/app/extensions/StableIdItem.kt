/*
 * Sortable items carrying a string id that identifies the same item across updates.
 */
package app.extensions

interface StableIdItem<in T> : Comparable<T> {
    val stableId: String
}
