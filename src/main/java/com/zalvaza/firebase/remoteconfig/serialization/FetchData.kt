package com.zalvaza.firebase.remoteconfig.serialization

/**
 * What a fetch or an update hands to the Unity scripts: whether new values were activated, the
 * values, and the keys that no longer have one (null after a fetch).
 */
data class FetchData(val activated: Boolean, val items: List<ConfigEntry>, val missing: List<String>?)
