package com.zalvaza.firebase.remoteconfig.unityproxy

import com.zalvaza.firebase.remoteconfig.serialization.FetchData

/**
 * Callbacks to the Unity scripts, which implement this interface with an AndroidJavaProxy.
 */
interface JavaNativeProxy {
    fun InitializeSucceeded()
    fun FetchSucceeded(data: FetchData)
    fun FetchFailed()
    fun UpdateValues(data: FetchData)
}
