/*
 * Receives the result of the t.c callback. ˊ merges the new pairs into the held map, hands the map
 * as JSON under "deeplinkAttribution" to AppsFlyerLib.access$7000, then passes the map to
 * access$7100. ˏ sends the unchanged map the same way and passes the error to AppsFlyerLib.ॱˊ.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AttributionCallback implements t.c
{
    private AppsFlyerLib appsFlyerLib;
    private WeakReference contextRef;
    private Map attributionMap;

    AttributionCallback(AppsFlyerLib appsFlyerLib, Map attributionMap, WeakReference contextRef)
    {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionMap = attributionMap;
        this.contextRef = contextRef;
    }

    private void sendAttribution(Map<String, String> attributionMap)
    {
        // The context is held weakly, so nothing is sent once it has been collected.
        if (contextRef.get() != null)
        {
            String kvs = new JSONObject(attributionMap).toString();
            AppsFlyerLib.access$7000((Context) contextRef.get(), "deeplinkAttribution", kvs);
        }
    }

    @Override
    public final void ˊ(Map<String, String> newAttributionMap)
    {
        // A key already present is overwritten, e.g. {a=1} merged with {a=2, b=3} gives {a=2,
        // b=3}.
        for (String key : newAttributionMap.keySet())
            attributionMap.put(key, newAttributionMap.get(key));
        sendAttribution(attributionMap);
        AppsFlyerLib.access$7100(attributionMap);
    }

    @Override
    public final void ˏ(String errorMessage)
    {
        // With no listener set, even the JSON step is skipped.
        if (AppsFlyerLib.ॱˊ != null)
        {
            sendAttribution(attributionMap);
            AppsFlyerLib.ॱˊ.onAttributionFailure(errorMessage);
        }
    }
}
