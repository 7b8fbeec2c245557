/*
 * Holds one named boolean flag, the unit GateKeeperCache stores per app.
 */
package app.gatekeeper

data class GateKeeper(val name: String, val value: Boolean)
