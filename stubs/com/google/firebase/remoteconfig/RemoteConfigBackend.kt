// Stand-in for the Firebase Remote Config backend and its console (not here): it keeps the
// published template (key to value) in memory; the example or a test publishes it, as the
// console would, and can make the backend unreachable.
package com.google.firebase.remoteconfig

object RemoteConfigBackend {
    internal var template: Map<String, String> = emptyMap()
        private set

    var reachable: Boolean = true
        set(value) {
            field = value
            FirebaseRemoteConfig.instance.onBackendChanged()
        }

    fun publish(template: Map<String, String>) {
        this.template = template.toMap()
        FirebaseRemoteConfig.instance.onBackendChanged()
    }

    /** A new backend and a newly installed app: nothing published, fetched or active. */
    fun reset() {
        FirebaseRemoteConfig.instance = FirebaseRemoteConfig()
        template = emptyMap()
        reachable = true
    }
}
