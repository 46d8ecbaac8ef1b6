package com.zalvaza.privacy.usercentrics.unityproxy

/**
 * Callbacks to the Unity scripts, which implement this interface with an AndroidJavaProxy.
 */
interface UnityProxyListener {
    fun ResponseReceived(response: String)
    fun ResponseFailed(message: String)
    fun GetLocalizationSucceeded(countryCode: String, regionCode: String)
    fun GetLocalizationFailed(message: String)
}
