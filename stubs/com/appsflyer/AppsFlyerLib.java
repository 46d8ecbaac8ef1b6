// Stand-in for the attribution SDK's main class (not here), with only what AttributionCallback
// uses: its storage in the SDK's shared preferences, the registered conversion listener, and the
// hand-off of attribution data to that listener.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    static final String PREFERENCES = "appsflyer-data";

    /** The conversion listener that the app registered, if any. */
    static AppsFlyerConversionListener ॱˊ;

    static void access$7000(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    static void access$7100(Map<String, String> attributionData) {
        if (ॱˊ != null) {
            ॱˊ.onAppOpenAttribution(attributionData);
        }
    }
}
