/*
 * Checks MainActivity's start-up: the content view, the current activity, the advertising id, the
 * deep link hand-off and the token hand-off. setUp gives the device an ANDROID_ID and queues
 * AsyncTask work in backgroundWork instead of running it, so each test decides when that work
 * runs. runBackgroundWork runs the queue, then idles the main looper for whatever the work posted.
 * unityLog reads the messages under the Unity tag, where the UnitySendMessage lines land.
 */
package com.lannozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final List<Runnable> backgroundWork = new ArrayList<>();

    @Before
    public void setUp() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android-id-1");
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
    }

    private static List<String> unityLog() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static void runBackgroundWork(List<Runnable> work) {
        work.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsThePlayerAsTheCurrentActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof LannozoApplication);
        // The first AppLovinSdk log line says a class is missing, and start-up still completes
        // without it.
        assertTrue(ShadowLog.getLogsForTag("AppLovinSdk").get(0).msg.startsWith("Missing applovin class"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof LannozoPlayer);
        // The content's first child has to be the same instance that getUnityPlayer returns.
        assertSame(content.getChildAt(0), activity.getUnityPlayer());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void activityRefIsTheLiveActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, MainActivity.getActivityRef());
    }

    @Test
    public void advertisingIdIsAndroidIdAtOnceThenTheAdId() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        Robolectric.buildActivity(MainActivity.class).setup();

        // Read before the queued work runs, the id is the ANDROID_ID; after it, an id of 36 hex
        // digits and dashes replaces it.
        assertEquals("android-id-1", MainActivity.GetAdvertisingID());
        runBackgroundWork(backgroundWork);
        assertNotEquals("android-id-1", MainActivity.GetAdvertisingID());
        assertTrue(MainActivity.GetAdvertisingID().matches("[0-9a-f-]{36}"));
    }

    @Test
    public void advertisingIdStaysAndroidIdWithoutPlayServices() {
        // No Play services package is installed here, so after the same work the ANDROID_ID
        // remains.
        Robolectric.buildActivity(MainActivity.class).setup();

        runBackgroundWork(backgroundWork);
        assertEquals("android-id-1", MainActivity.GetAdvertisingID());
    }

    @Test
    public void deepLinkIsReplayedWhenReadyThenSentAtOnce() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("lannozo://level/7"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Nothing is sent until the Unity side reports ready; the launch link is held until
        // OnPMReadyEvent.
        assertTrue(unityLog().isEmpty());

        MainActivity.OnPMReadyEvent();
        assertEquals(List.of("UnitySendMessage AndroidPluginManager.AfterDeepLink(lannozo://level/7)"), unityLog());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lannozo://shop")));
        // Once Unity is ready, a new VIEW intent goes to Unity at once, while an ACTION_MAIN
        // intent has no link and adds nothing.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("UnitySendMessage AndroidPluginManager.AfterDeepLink(lannozo://level/7)",
                "UnitySendMessage AndroidPluginManager.AfterDeepLink(lannozo://shop)"), unityLog());
    }

    @Test
    public void startWithoutDeepLinkSendsNothingWhenReady() {
        // An intent without data leaves nothing to replay.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        MainActivity.OnPMReadyEvent();
        assertTrue(unityLog().isEmpty());
    }

    @Test
    public void tokenHandOffWithoutThePluginsOnlyLogs() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and resuming must neither set a token nor log under MainActivity.
        controller.pause().resume();

        assertNull(MainActivity.getFirebaseToken());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty());
        // A refresh without the token plug-ins only logs the token it was given.
        MainActivity.onFirebaseTokenRefresh("token-1");
        assertEquals("Firebase token: token-1", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
    }
}
