/*
 * Bridges Firebase Remote Config to a Unity-side JavaNativeProxy. initialize applies the
 * fetch-interval settings, and fetch runs fetchAndActivate and hands every active key to the proxy
 * as string entries. After the first successful fetch, fetch registers a real-time update listener
 * that activates changes and reports updated and vanished keys. Results are posted through a
 * Handler bound to the calling thread's Looper, so fetch and addListener must run on a Looper
 * thread. unityProxyListener should be set before any call, or results are silently dropped.
 */
package com.zalvaza.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalvaza.firebase.remoteconfig.serialization.ConfigEntry
import com.zalvaza.firebase.remoteconfig.serialization.FetchData
import com.zalvaza.firebase.remoteconfig.unityproxy.JavaNativeProxy
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings

object FirebaseRemoteConfigWrapper {
    const val TAG = "FirebaseRemoteConfig"

    @JvmStatic
    val instance: FirebaseRemoteConfigWrapper = FirebaseRemoteConfigWrapper
    /**
     * 5 * 60 = 300 seconds, used by the no-argument initialize.
     */
    private const val defaultMinimumFetchInterval: Long = 5 * 60

    var unityProxyListener: JavaNativeProxy? = null
    /**
     * Only flipped after a successful fetch, so a failed first fetch still lets a later success
     * register the listener.
     */
    var firstFetch: Boolean = true

    fun initialize() {
        initialize(defaultMinimumFetchInterval)
    }

    fun initialize(minimumFetchInterval: Long) {
        Log.i(TAG, "initialize minimumFetchInterval=$minimumFetchInterval")

        val configSettings = remoteConfigSettings {
            this.minimumFetchIntervalInSeconds = minimumFetchInterval
        }
        // The settings task is not awaited; InitializeSucceeded fires before it completes.
        Firebase.remoteConfig.setConfigSettingsAsync(configSettings)

        unityProxyListener?.InitializeSucceeded()
    }

    fun fetch() {
        Log.i(TAG, "fetch")

        // myLooper() is null on a thread without a Looper, so this throws there.
        val mainHandler = Handler(Looper.myLooper()!!)

        Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            Log.i(TAG, "Firebase.remoteConfig.fetchAndActivate() task.isSuccessful=${task.isSuccessful}")

            if (task.isSuccessful) {
                val items: MutableList<ConfigEntry> = arrayListOf()
                // Values are converted with asString, so numbers and booleans reach the proxy as
                // text.
                for ((key, value) in Firebase.remoteConfig.all) {
                    items.add(ConfigEntry(key, value.asString()))
                }
                Log.i(TAG, "Firebase fetch success")

                mainHandler.post {
                    // task.result is true when fetched values were newly activated, and false when
                    // nothing changed.
                    unityProxyListener?.FetchSucceeded(FetchData(task.result, items, null))
                }

                if(firstFetch){
                    firstFetch = false;
                    addListener()
                }
            } else {
                mainHandler.post {
                    unityProxyListener?.FetchFailed()
                }
            }
        }
    }

    fun addListener() {
        Log.i(TAG, "addListener")

        val mainHandler = Handler(Looper.myLooper()!!)

        val configUpdateListener = object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                Log.d(TAG, "Updated keys: " + configUpdate.updatedKeys)
                // The activation outcome is not checked; entries are read either way.
                Firebase.remoteConfig.activate().addOnCompleteListener {
                    val items: MutableList<ConfigEntry> = arrayListOf()
                    val missing : MutableList<String> = arrayListOf()

                    // A key listed as updated but absent after activation goes to missing, letting
                    // the proxy drop it.
                    for (key in configUpdate.updatedKeys) {
                        if(Firebase.remoteConfig.all.containsKey(key)) {
                            items.add(ConfigEntry(key, Firebase.remoteConfig.all[key]!!.asString()))
                        }
                        else {
                            missing.add(key)
                        }
                    }

                    mainHandler.post {
                        unityProxyListener?.UpdateValues(FetchData(true, items, missing))
                    }
                }
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                // Errors are only logged; the proxy is not notified.
                Log.w(TAG, "Config update error with code: ${error.code}", error)
            }
        }

        // The returned registration is not kept
        Firebase.remoteConfig.addOnConfigUpdateListener(
            configUpdateListener
        )
    }
}
