/*
 * Checks AttributionCallback with a shared attribution map, a weak reference to the context, and a
 * UnityScriptProxy that records each callback as text in told. Each test builds a fresh callback
 * over the same map and reads back the deeplinkAttribution preference.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvaza.UnityScriptProxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AttributionCallbackTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> told = new ArrayList<>();
    /**
     * The TreeMap gives sorted keys, and the expected strings below depend on them; Map.of alone
     * has no fixed order.
     */
    private final Map<String, String> attribution = new TreeMap<>(Map.of("media_source", "ads", "campaign", "winter"));

    @After
    public void tearDown() {
        // The field that listen() fills is static, so it is cleared after each test to keep one
        // test's listener out of the next.
        AppsFlyerLib.ॱˊ = null;
    }

    private AttributionCallback callback(Context context) {
        return new AttributionCallback(new AppsFlyerLib(), attribution, new WeakReference<>(context));
    }

    private void listen() {
        AppsFlyerLib.ॱˊ = UnityScriptProxy.of(AppsFlyerConversionListener.class, told::add);
    }

    private String stored() {
        return context.getSharedPreferences(AppsFlyerLib.PREFERENCES, Context.MODE_PRIVATE).getString("deeplinkAttribution", null);
    }

    @Test
    public void newAttributionIsMergedStoredAndTold() {
        listen();
        callback(context).ˊ(Map.of("campaign", "spring", "af_sub1", "x"));

        // The incoming campaign replaced winter, af_sub1 was added and media_source was kept, so
        // the test's own map is the one that changed.
        assertEquals("{af_sub1=x, campaign=spring, media_source=ads}", attribution.toString());
        assertEquals(new JSONObject(attribution).toString(), stored());
        assertEquals(List.of("onAppOpenAttribution({af_sub1=x, campaign=spring, media_source=ads})"), told);
    }

    @Test
    public void nothingIsStoredOnceTheContextIsGone() {
        listen();
        // A null context leaves the weak reference empty; the test expects the listener to be told
        // but nothing to be written.
        callback(null).ˊ(Map.of("campaign", "spring"));

        assertNull(stored());
        assertEquals(List.of("onAppOpenAttribution({campaign=spring, media_source=ads})"), told);
    }

    @Test
    public void failureIsStoredAndToldOnlyToARegisteredListener() {
        // Before listen() neither the preference nor told may change; after it, both do.
        callback(context).ˏ("timeout");
        assertNull(stored());
        assertTrue(told.isEmpty());

        listen();
        callback(context).ˏ("timeout");
        assertEquals(new JSONObject(attribution).toString(), stored());
        assertEquals(List.of("onAttributionFailure(timeout)"), told);
    }
}
