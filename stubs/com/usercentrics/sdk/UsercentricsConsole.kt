// Stand-in for the Usercentrics admin console (not here): it keeps in memory which services each
// rule set or settings id lists. The example or a test publishes them, as the console would.
package com.usercentrics.sdk

object UsercentricsConsole {
    internal val services = mutableMapOf<String, List<String>>()

    fun publish(id: String, serviceIds: List<String>) {
        services[id] = serviceIds.toList()
    }

    /** A new console and an SDK that was never initialized. */
    fun reset() {
        services.clear()
        Usercentrics.options = null
        Usercentrics.context = null
    }
}
