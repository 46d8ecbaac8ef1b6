/*
 * Bridges Unity callers to the Usercentrics consent SDK. initialize reads its options from the
 * application manifest meta-data and prefers a rule set id cached in shared preferences by
 * reinitialize over the manifest ids. The show and location methods each call initialize again
 * with the current Unity activity, then wait on Usercentrics.isReady before acting. The show
 * methods pause Unity and show a banner on the UI thread, then resume Unity and send the result to
 * the optional listener as ConsentResponse JSON. actualLoggerLevel is the only mutable state:
 * initialize sets it and reinitialize reuses it.
 */
package com.zalvaza.privacy.usercentrics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.zalvaza.UnityApi
import com.zalvaza.privacy.usercentrics.serialization.ConsentResponse
import com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener
import com.usercentrics.sdk.BannerSettings
import com.usercentrics.sdk.FirstLayerStyleSettings
import com.usercentrics.sdk.GeneralStyleSettings
import com.usercentrics.sdk.PopupPosition
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsLayout
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

/**
 * CoreUsercentrics wraps the Usercentrics SDK.
 * This singleton class allows requesting a consent layer
 * to display the collect consent window and report the answer.
 * It also reports the user's country and region
 * (checking UsercentricsReadyStatus).
 */
object CoreUsercentrics {

    /**
     * Application tag, used to log system messages.
     */
    const val TAG = "CoreUsercentrics"

    /**
     * Name of the shared preferences file that both initialize and reinitialize open, so a rule
     * set id written by one is read by the other.
     */
    private const val RuleSetPreferenceKey = "com.zalvaza.privacy.usercentrics.RULE_SET_PREFERENCE_KEY"

    /**
     * Key in that file for the id passed to reinitialize; once written it outranks the manifest
     * rule set id on every later initialize.
     */
    private const val AlternativeRuleSetIdPreferenceKey =
        "com.zalvaza.privacy.usercentrics.ALTERNATIVE_RULE_SET_ID"

    /**
     * Manifest meta-data keys read by initialize; the logger level is stored as an int and mapped
     * by resolveLoggerLevel.
     */
    private const val RuleSetIdMetadataKey = "com.zalvaza.privacy.usercentrics.RULE_SET_ID"
    private const val SettingsIdMetadataKey = "com.zalvaza.privacy.usercentrics.SETTINGS_ID"
    private const val LoggerLevelMetadataKey = "com.zalvaza.privacy.usercentrics.LOGGER_LEVEL"
    /**
     * Set by each initialize and read by reinitialize, which builds new options without reading
     * the manifest; stays NONE if reinitialize runs before any initialize.
     */
    private var actualLoggerLevel = UsercentricsLoggerLevel.NONE

    /**
     * JvmStatic on an object property adds a static getter, so Java callers reach the object
     * through it.
     */
    @JvmStatic
    val instance: CoreUsercentrics = this

    /**
     * Initializes the SDK with the first non-blank id in this order: cached alternative rule set
     * id, manifest rule set id, manifest settings id. If all are blank it only logs an error. It
     * runs on every show or location call, not only once.
     */
    fun initialize(context: Context) {
        Log.i(TAG, "initialize")
        val options = UsercentricsOptions()

        // The ApplicationInfoFlags overload of getApplicationInfo exists from API 33 (TIRAMISU);
        // older versions need the deprecated int-flag overload.
        val metaData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationInfo(context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())).metaData
        } else {
            @Suppress("Deprecation")
            context.packageManager.getApplicationInfo(context.packageName,
                    PackageManager.GET_META_DATA).metaData
        }

        // Bundle.getInt yields 0 for a missing key, and 0 maps to NONE.
        options.loggerLevel = resolveLoggerLevel(metaData.getInt(LoggerLevelMetadataKey))
        actualLoggerLevel = options.loggerLevel

        val ruleSetId = metaData.getString(RuleSetIdMetadataKey)
        val settingId = metaData.getString(SettingsIdMetadataKey)

        // A rule set id stored by reinitialize takes precedence over the manifest one
        val sharedPref = context.getSharedPreferences(RuleSetPreferenceKey, Context.MODE_PRIVATE)
        // The manifest rule set id is the default, so with nothing cached actualRuleSetId equals
        // it and the first branch fires with the manifest id, logged as cached. The manifest-only
        // branch below is reached only when a blank id was cached and the manifest id is set.
        val actualRuleSetId = sharedPref.getString(AlternativeRuleSetIdPreferenceKey, ruleSetId)

        if (!actualRuleSetId.isNullOrBlank()) {
            Log.i(TAG, "Initializing Usercentrics SDK with cached ruleSetId: $actualRuleSetId")
            options.ruleSetId = actualRuleSetId
            Usercentrics.initialize(context, options)
            return
        }

        if (!ruleSetId.isNullOrBlank()) {
            Log.i(TAG, "Initializing Usercentrics SDK with ruleSetId: $ruleSetId")
            options.ruleSetId = ruleSetId
            Usercentrics.initialize(context, options)
            return
        }

        // The settings id is used only when both rule set ids are blank, so options never get both
        // a rule set id and a settings id.
        if (!settingId.isNullOrBlank()) {
            Log.i(TAG, "Initializing Usercentrics SDK with settingsId: $settingId")
            options.settingsId = settingId
            Usercentrics.initialize(context, options)
            return
        }

        Log.e(TAG, "Can't initialize Usercentrics SDK: no ruleSetId or settingsId specified in application manifest")
    }

    /**
     * Caches ruleSetId so every later initialize, including those run by the show methods, uses
     * it, then initializes the SDK with it at once. With no current Unity activity it returns
     * before caching or initializing.
     */
    fun reinitialize(ruleSetId: String) {
        Log.i(TAG, "Reinitializing Usercentrics SDK with ruleSetId: $ruleSetId")
        val options = UsercentricsOptions()
        options.loggerLevel = actualLoggerLevel
        options.ruleSetId = ruleSetId
        if (UnityApi.getCurrentActivity() == null) {
            return
        }

        val sharedPref = UnityApi.getCurrentActivity()
                .getSharedPreferences(RuleSetPreferenceKey, Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            putString(AlternativeRuleSetIdPreferenceKey, ruleSetId)
            // apply writes to disk asynchronously, but the in-memory preferences hold the new
            // value at once, so an initialize that follows reads it.
            apply()
        }

        Usercentrics.initialize(UnityApi.getCurrentActivity(), options)
    }

    /**
     * Shows the first layer when the SDK says consent must be collected or shouldForceDisplay is
     * true; otherwise it reports the ready status without UI. popupLayout 0 keeps the default
     * layout, 1 Sheet, 2 bottom Popup, 3 centered Popup, 4 Full; any other value, for example 7,
     * falls back to Sheet.
     */
    fun showFirstLayerIfNeeded(
            unityProxyListener: UnityProxyListener?,
            shouldPauseUnity: Boolean,
            popupLayout: Int,
            shouldForceDisplay: Boolean) {

        Log.i(TAG, "showFirstLayerIfNeeded"
                + " shouldPauseUnity: " + shouldPauseUnity
                + " shouldForceDisplay: " + shouldForceDisplay)

        // Without a current activity, initialization is skipped and isReady relies on whatever the
        // SDK was last initialized with.
        if (UnityApi.getCurrentActivity() != null) {
            initialize(UnityApi.getCurrentActivity())
        }

        Usercentrics.isReady({ status ->
            Log.i(TAG, "showFirstLayerIfNeeded Usercentrics.isReady status.shouldCollectConsent: " + status.shouldCollectConsent)
            if (status.shouldCollectConsent || shouldForceDisplay) {
                // The banner is built and shown on the activity's UI thread.
                UnityApi.getCurrentActivity().runOnUiThread {
                    UnityApi.pause(shouldPauseUnity)

                    var bannerSettings: BannerSettings? = null

                    // Layout 0 passes only general style settings, so the first layer uses the
                    // SDK's own default layout.
                    if (popupLayout == 0) {
                        bannerSettings = BannerSettings(
                                GeneralStyleSettings(disableSystemBackButton = true))
                    }
                    else {
                        val usercentricsLayout: UsercentricsLayout =
                                if (popupLayout == 1) {
                                    UsercentricsLayout.Sheet
                                }
                                else if (popupLayout == 2) {
                                    UsercentricsLayout.Popup(PopupPosition.BOTTOM)
                                }
                                else if (popupLayout == 3) {
                                    UsercentricsLayout.Popup(PopupPosition.CENTER)
                                }
                                else if (popupLayout == 4) {
                                    UsercentricsLayout.Full
                                }
                                else {
                                    UsercentricsLayout.Sheet
                                }

                        bannerSettings = BannerSettings(
                                GeneralStyleSettings(disableSystemBackButton = true),
                                FirstLayerStyleSettings(usercentricsLayout))
                    }

                    UsercentricsBanner(UnityApi.getCurrentActivity(), bannerSettings)
                            .showFirstLayer({ consentResponse ->
                                Log.i(TAG, "showFirstLayerIfNeeded UsercentricsBanner.showFirstLayer returned with response")

                                // Unity is resumed before the listener is told, whatever
                                // shouldPauseUnity was.
                                UnityApi.pause(false)

                                if (consentResponse != null) {
                                    // The ready status's shouldCollectConsent is passed to
                                    // ConsentResponse together with the banner's response.
                                    unityProxyListener?.ResponseReceived(
                                            ConsentResponse(consentResponse, status.shouldCollectConsent).jsonString())
                                }
                                else {
                                    unityProxyListener?.ResponseFailed("Usercentrics banner returned null response")
                                }
                            })
                }
            }
            else {
                Log.i(TAG, "showFirstLayerIfNeeded Usercentrics.isReady No popup needed, returning cached status")
                // No banner is shown here, so the response is built from the ready status alone.
                unityProxyListener?.ResponseReceived(ConsentResponse(status).jsonString())
            }
        },
        { error ->
            Log.e(TAG, "showFirstLayerIfNeeded Usercentrics.isReady error: " + error.message + " cause: " + error.cause)
            // A null error message is replaced with fixed text, so ResponseFailed always gets a
            // non-null string.
            unityProxyListener?.ResponseFailed(error.message ?: "Usercentrics returned no error message")
        })
    }

    /**
     * Unlike the first layer, the second layer is shown whenever the SDK is ready, whatever
     * shouldCollectConsent is, and with default banner settings.
     */
    fun showSecondLayer(unityProxyListener: UnityProxyListener?,
                        shouldPauseUnity: Boolean) {

        Log.i(TAG, "showSecondLayer")

        if (UnityApi.getCurrentActivity() != null) {
            initialize(UnityApi.getCurrentActivity())
        }

        Usercentrics.isReady({ status ->
            Log.i(TAG, "showSecondLayer Usercentrics.isReady status.shouldCollectConsent: " + status.shouldCollectConsent)

            UnityApi.getCurrentActivity().runOnUiThread {
                UnityApi.pause(shouldPauseUnity)

                UsercentricsBanner(UnityApi.getCurrentActivity()).showSecondLayer({ consentResponse ->
                    Log.i(TAG, "showSecondLayer UsercentricsBanner.showSecondLayer returned with response")

                    UnityApi.pause(false)

                    if (consentResponse != null) {
                        unityProxyListener?.ResponseReceived(
                                ConsentResponse(consentResponse, status.shouldCollectConsent).jsonString())
                    }
                    else {
                        unityProxyListener?.ResponseFailed("Usercentrics banner returned null response")
                    }
                })
            }
        },
        { error ->
            Log.e(TAG, "showSecondLayer Usercentrics.isReady error: " + error.message + " cause: " + error.cause)
            unityProxyListener?.ResponseFailed(error.message ?: "Usercentrics returned no error message")
        })
    }

    /**
     * Reports the country and region codes from the ready status; errors go to
     * GetLocalizationFailed, not ResponseFailed.
     */
    fun checkCountryAndRegion(unityProxyListener: UnityProxyListener?) {
        Log.i(TAG, "checkCountryAndRegion")

        if (UnityApi.getCurrentActivity() != null) {
            initialize(UnityApi.getCurrentActivity())
        }

        Usercentrics.isReady({ status ->
            Log.i(TAG, "checkCountryAndRegion Usercentrics.isReady status.location: " + status.location)
            unityProxyListener?.GetLocalizationSucceeded(status.location.countryCode, status.location.regionCode)
        },
        { error ->
            Log.i(TAG, "checkCountryAndRegion Usercentrics.isReady error: " + error.message + " cause: " + error.cause)
            unityProxyListener?.GetLocalizationFailed(error.message ?: "Usercentrics returned no error message")
        })
    }

    /**
     * Maps the manifest int to a logger level: 0 NONE, 1 ERROR, 2 WARNING, 3 DEBUG; any other
     * value, such as 5 or -1, gives NONE.
     */
    private fun resolveLoggerLevel(level: Int) : UsercentricsLoggerLevel
    {
        return when (level) {
            0 -> UsercentricsLoggerLevel.NONE;
            1 -> UsercentricsLoggerLevel.ERROR;
            2 -> UsercentricsLoggerLevel.WARNING;
            3 -> UsercentricsLoggerLevel.DEBUG;
            else -> UsercentricsLoggerLevel.NONE;
        }
    }
}
