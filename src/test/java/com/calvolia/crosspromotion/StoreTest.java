/*
 * Checks the static calls of the cross-promotion Store. Each test calls Store, then reads the next
 * activity the shadow says was started, or the CrossPromoStore log when nothing was started. Store
 * is never handed the activity, so the assertions rely on it starting activities from the one
 * built in setUp.
 */
package com.calvolia.crosspromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lannozo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void openViewsTheLinkInTheGivenStore() {
        // The first argument is the store package and the second the link; the assertions expect
        // an ACTION_VIEW intent bound to that package.
        Store.Open("com.android.vending", "market://details?id=com.other.game");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.other.game"), intent.getData());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void deeplinkWithIntentCarriesOverlayOnlyWhenAsked() {
        Store.OpenDeeplinkWithIntent("com.other.game", "other://promo", true, "caller-1");
        ShadowActivity.IntentForResult withOverlay = shadowOf(activity).getNextStartedActivityForResult();
        // The deep link goes out as an activity started for a result with request code 0, whereas
        // Open's intent is read with getNextStartedActivity.
        assertEquals(0, withOverlay.requestCode);
        assertEquals(Uri.parse("other://promo"), withOverlay.intent.getData());
        assertEquals("com.other.game", withOverlay.intent.getPackage());
        assertTrue(withOverlay.intent.getBooleanExtra("overlay", false));
        assertEquals("caller-1", withOverlay.intent.getStringExtra("callerId"));
        // With the flag false and a null caller id, the overlay extra is left off, but a callerId
        // key is still present.
        Store.OpenDeeplinkWithIntent("com.other.game", "other://promo", false, null);
        Intent withoutOverlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(withoutOverlay.hasExtra("overlay"));
        assertTrue(withoutOverlay.hasExtra("callerId"));
    }

    @Test
    public void openLogsWhenTheStoreIsNotInstalled() {
        // checkActivities(true) makes starting an intent that nothing resolves fail, and that
        // failure is what leads Store to its log message.
        shadowOf(activity.getApplication()).checkActivities(true);

        Store.Open("com.not.installed", "market://details?id=com.other.game");

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No application in com.not.installed can open market://details?id=com.other.game",
                ShadowLog.getLogsForTag("CrossPromoStore").get(0).msg);
    }

    @Test
    public void deeplinkFallsBackToAnyAppThatOpensTheLink() {
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        // Only the bare link, without a package, is registered as resolvable. The attempt bound to
        // the missing package fails, and the fallback without a package succeeds.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/promo")), browser);

        Store.OpenDeeplinkWithIntent("com.not.installed", "https://example.com/promo", false, "caller-1");
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/promo"), fallback.getData());
        assertNull(fallback.getPackage());

        // Nothing resolves this scheme, so both attempts fail and only the log message is left.
        Store.OpenDeeplinkWithIntent("com.not.installed", "other://promo", false, "caller-1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No application can open the deep link other://promo",
                ShadowLog.getLogsForTag("CrossPromoStore").get(0).msg);
    }

    @Test
    public void openAppDirectlyLaunchesAnInstalledApp() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.other.game";
        launcher.activityInfo.name = "com.other.game.Main";
        // Registering the MAIN/LAUNCHER query for the package gives OpenAppDirectly an app to
        // find; the started component has to be the activity named here.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game"), launcher);

        Store.OpenAppDirectly("com.other.game");

        assertEquals("com.other.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openAppDirectlyLogsWhenTheAppIsNotInstalled() {
        // Nothing is registered for this package, so the launch intent is null and no activity
        // starts.
        Store.OpenAppDirectly("com.not.installed");

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Attempted direct app launch but launch intent was null!",
                ShadowLog.getLogsForTag("CrossPromoStore").get(0).msg);
    }
}
