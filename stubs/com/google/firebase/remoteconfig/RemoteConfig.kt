// Stand-in for Firebase Remote Config (not here), working against RemoteConfigBackend. A fetch
// takes the backend's published template, unless the last one is younger than the minimum fetch
// interval; activation makes the fetched values the active ones. While a config-update listener
// is registered, a published change is fetched at once and the listener told its keys. Every
// answer comes later on the main thread.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings(FirebaseRemoteConfigSettings.Builder().apply(init).minimumFetchIntervalInSeconds)

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        /** Twelve hours unless set. */
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60
    }
}

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString(): String = value
}

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)
    fun onError(error: FirebaseRemoteConfigException)
}

class FirebaseRemoteConfigException(message: String, val code: Code) : Exception(message) {
    enum class Code { UNKNOWN, CONFIG_UPDATE_STREAM_ERROR }
}

class FirebaseRemoteConfig internal constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var minimumFetchIntervalInSeconds: Long = FirebaseRemoteConfigSettings.Builder().minimumFetchIntervalInSeconds
    private var fetched: Map<String, String>? = null
    private var lastFetchTime = 0L
    private var active: Map<String, String> = emptyMap()
    private val updateListeners = mutableListOf<ConfigUpdateListener>()

    val all: Map<String, FirebaseRemoteConfigValue>
        get() = active.mapValues { FirebaseRemoteConfigValue(it.value) }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = answer {
        minimumFetchIntervalInSeconds = settings.minimumFetchIntervalInSeconds
        null
    }

    fun fetchAndActivate(): Task<Boolean> {
        val task = Task<Boolean>()
        mainHandler.post {
            val now = SystemClock.elapsedRealtime()
            if (fetched == null || now - lastFetchTime >= minimumFetchIntervalInSeconds * 1000) {
                if (!RemoteConfigBackend.reachable) {
                    task.setException(FirebaseRemoteConfigException("The Remote Config backend can't be reached", FirebaseRemoteConfigException.Code.UNKNOWN))
                    return@post
                }
                fetched = RemoteConfigBackend.template
                lastFetchTime = now
            }
            task.setResult(activateFetched())
        }
        return task
    }

    fun activate(): Task<Boolean> = answer { activateFetched() }

    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {
        updateListeners.add(listener)
    }

    /** True when the fetched values were new and are now active. */
    private fun activateFetched(): Boolean {
        val values = fetched
        if (values == null || values == active) return false
        active = values
        return true
    }

    /** The real-time stream: what the backend now serves reaches the update listeners. */
    internal fun onBackendChanged() {
        if (updateListeners.isEmpty()) return
        if (!RemoteConfigBackend.reachable) {
            val error = FirebaseRemoteConfigException("The real-time stream was closed", FirebaseRemoteConfigException.Code.CONFIG_UPDATE_STREAM_ERROR)
            updateListeners.forEach { listener -> mainHandler.post { listener.onError(error) } }
            return
        }
        val template = RemoteConfigBackend.template
        val updatedKeys = (active.keys + template.keys).filter { active[it] != template[it] }.toSet()
        fetched = template
        lastFetchTime = SystemClock.elapsedRealtime()
        if (updatedKeys.isEmpty()) return
        updateListeners.forEach { listener -> mainHandler.post { listener.onUpdate(ConfigUpdate(updatedKeys)) } }
    }

    private fun <T> answer(work: () -> T): Task<T> {
        val task = Task<T>()
        mainHandler.post { task.setResult(work()) }
        return task
    }

    companion object {
        internal var instance = FirebaseRemoteConfig()
    }
}
