/*
 * Caches flag lists per app id. putGateKeepers builds a fresh name-keyed map and swaps it in
 * whole. getGateKeepers copies that map's values into a new list, in map order rather than input
 * order, or returns null for an unknown app.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperCache {

    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? = gateKeepersByApp[appId]?.run {
        ArrayList<GateKeeper>(size).apply {
            for ((key, gateKeeper) in entries) add(gateKeeper)
        }
    }

    fun putGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val gateKeeperMap = ConcurrentHashMap<String, GateKeeper>()
        // A later entry with a duplicate name replaces the earlier one.
        for (gateKeeper in gateKeeperList) {
            gateKeeperMap[gateKeeper.name] = gateKeeper
        }
        gateKeepersByApp[appId] = gateKeeperMap
    }

}
