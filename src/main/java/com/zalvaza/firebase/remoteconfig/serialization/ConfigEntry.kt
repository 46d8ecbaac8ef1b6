package com.zalvaza.firebase.remoteconfig.serialization

/**
 * One remote config value, as the Unity scripts read it.
 */
data class ConfigEntry(val key: String, val value: String)
