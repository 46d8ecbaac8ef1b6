/*
 * Checks how FirebaseRemoteConfigWrapper reports fetches and later template changes to Unity.
 * setUp resets the backend, publishes a two-key template, marks the next fetch as the first, and
 * initializes with a recording proxy, so the listener always receives InitializeSucceeded first. A
 * fetch or a publish reaches the listener only after the main looper is idled.
 */
package com.zalvaza.firebase.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.RemoteConfigBackend;
import com.zalvaza.UnityScriptProxy;
import com.zalvaza.firebase.remoteconfig.unityproxy.JavaNativeProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteConfigWrapperTest {

    private final List<String> calls = new ArrayList<>();
    private final FirebaseRemoteConfigWrapper wrapper = FirebaseRemoteConfigWrapper.getInstance();

    @Before
    public void setUp() {
        RemoteConfigBackend.INSTANCE.reset();
        RemoteConfigBackend.INSTANCE.publish(new TreeMap<>(Map.of("coins", "10", "event", "winter")));
        wrapper.setFirstFetch(true);
        wrapper.setUnityProxyListener(UnityScriptProxy.of(JavaNativeProxy.class, calls::add));
        wrapper.initialize();
    }

    private void fetched() {
        wrapper.fetch();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchReportsThePublishedEntriesAndWhetherTheyAreNew() {
        fetched();
        // The second fetch gets the same values, so activated turns false while the items stay the
        // same; missing is null after a fetch.
        fetched();

        assertEquals(List.of("InitializeSucceeded",
                "FetchSucceeded(FetchData(activated=true, items=[ConfigEntry(key=coins, value=10), ConfigEntry(key=event, value=winter)], missing=null))",
                "FetchSucceeded(FetchData(activated=false, items=[ConfigEntry(key=coins, value=10), ConfigEntry(key=event, value=winter)], missing=null))"),
                calls);
    }

    @Test
    public void publishedChangeAfterTheFirstFetchUpdatesTheValues() {
        fetched();
        calls.clear();

        RemoteConfigBackend.INSTANCE.publish(new TreeMap<>(Map.of("coins", "20", "bonus", "1")));
        shadowOf(Looper.getMainLooper()).idle();

        // event was in the old template and is absent from the new one, so it is reported as
        // missing.
        assertEquals(List.of("UpdateValues(FetchData(activated=true, items=[ConfigEntry(key=coins, value=20), ConfigEntry(key=bonus, value=1)], missing=[event]))"),
                calls);
    }

    @Test
    public void failedFirstFetchReportsFailureAndLeavesNoUpdateListener() {
        // With the backend unreachable, the first fetch fails, and the later publish produces no
        // UpdateValues at all.
        RemoteConfigBackend.INSTANCE.setReachable(false);
        fetched();
        RemoteConfigBackend.INSTANCE.setReachable(true);
        RemoteConfigBackend.INSTANCE.publish(Map.of("coins", "20"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("InitializeSucceeded", "FetchFailed"), calls);
    }
}
