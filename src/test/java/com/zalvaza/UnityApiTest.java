/*
 * Checks that UnityApi acts on the current activity's player and refuses when it cannot. The first
 * test drives a started MainActivity and reads the Unity tag, where sendMessage and pause appear
 * as lines. The second test points UnityPlayer.currentActivity at activities that cannot serve and
 * reads UnityApi's own tag.
 */
package com.zalvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannozo.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityApiTest {

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void callsReachTheRunningPlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, UnityApi.getCurrentActivity());
        UnityApi.sendMessage("Store", "OnRestored", "3");
        UnityApi.pause(true);
        UnityApi.pause(false);
        assertEquals(List.of("UnitySendMessage Store.OnRestored(3)", "pause", "resume"), log("Unity"));
    }

    @Test
    public void pauseIsRefusedWithoutAPlayerOfAMainActivity() {
        // A plain Activity is not an ICalvoLiaMainActivity, and a MainActivity that was built but
        // never set up gives no player. Each pause is refused with its own error and nothing
        // reaches the Unity tag.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityApi.pause(true);
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).get();
        UnityApi.pause(true);

        assertTrue(log("Unity").isEmpty());
        List<String> errors = log(UnityApi.TAG);
        assertTrue(errors.get(0).startsWith("UnityApi::pause Current activity is not of class com.zalvaza.ICalvoLiaMainActivity"));
        assertTrue(errors.get(1).startsWith("UnityApi::pause Unity Player is inaccessible"));
    }
}
