/*
 * Contract for objects that reset their state and clear cached views.
 */
package app.profile

interface Resettable {

    fun reset()

    fun clearViewCache()
}
