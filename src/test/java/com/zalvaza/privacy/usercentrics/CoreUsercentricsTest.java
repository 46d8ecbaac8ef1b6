/*
 * Tests the Usercentrics consent flow on Robolectric against a console that is reset and seeded
 * before each test, with Unity script calls captured as strings. Each test makes a request through
 * the shared CoreUsercentrics instance, drains the main looper so dialogs and answers arrive, then
 * presses or cancels the shown AlertDialog. It checks the recorded listener calls, the consent
 * JSON they carry, and the Unity log lines. Some tests edit the package's metadata to change which
 * configuration id the SDK starts with.
 */
package com.zalvaza.privacy.usercentrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.lannozo.MainActivity;
import com.usercentrics.sdk.UsercentricsConsole;
import com.zalvaza.UnityScriptProxy;
import com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CoreUsercentricsTest {

    private final List<String> calls = new ArrayList<>();
    private final CoreUsercentrics usercentrics = CoreUsercentrics.getInstance();
    private UnityProxyListener listener;
    private Bundle metaData;

    @Before
    public void setUp() {
        UsercentricsConsole.INSTANCE.reset();
        // Publishes a rule set with two templates; consents arrays are checked in this order,
        // index 0 for analytics and index 1 for ads.
        UsercentricsConsole.INSTANCE.publish("lannozo-rules", List.of("analytics", "ads"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gets the live metadata of the installed package, so a test can remove or add id keys and
        // later SDK calls read the edited values.
        metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // Each listener call is recorded in calls as text, such as ResponseReceived({...}) or
        // GetLocalizationSucceeded(US, ).
        listener = UnityScriptProxy.of(UnityProxyListener.class, calls::add);
    }

    private static void idle() {
        // Runs every task posted to the main looper, so dialogs appear and listener answers are
        // recorded before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private JSONObject lastResponse() throws Exception {
        String call = calls.get(calls.size() - 1);
        assertTrue(call, call.startsWith("ResponseReceived("));
        // Drops the ResponseReceived( prefix and the closing parenthesis, then parses what remains
        // as JSON; the earlier assertion fails with the call text if the last call was something
        // else.
        return new JSONObject(call.substring("ResponseReceived(".length(), call.length() - 1));
    }

    private static List<String> unityLog() {
        // Returns the messages logged under the Unity tag, in the order they were logged, which
        // shows when Unity was paused and resumed.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void firstLayerPausesUnityAndReportsTheAnswer() throws Exception {
        usercentrics.showFirstLayerIfNeeded(listener, true, 1, false);
        idle();
        assertEquals(List.of("pause"), unityLog());
        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("pause", "resume"), unityLog());
        JSONObject response = lastResponse();
        assertEquals("ACCEPT_ALL", response.getString("userInteraction"));
        assertTrue(response.getBoolean("shouldCollectConsent"));
        assertEquals("{\"templateId\":\"analytics\",\"status\":true}", response.getJSONArray("consents").get(0).toString());
    }

    @Test
    public void collectedConsentShowsNoBannerUnlessForced() throws Exception {
        usercentrics.showFirstLayerIfNeeded(listener, true, 1, false);
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Denies all, so the ads consent at index 1 is stored as false.
        click(AlertDialog.BUTTON_NEGATIVE);

        usercentrics.showFirstLayerIfNeeded(listener, true, 1, false);
        idle();
        // The latest dialog is still the first one, so no new banner was built and the answer
        // comes from the stored consent.
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        JSONObject status = lastResponse();
        assertFalse(status.getBoolean("shouldCollectConsent"));
        assertFalse(status.has("controllerId"));
        assertFalse(status.getJSONArray("consents").getJSONObject(1).getBoolean("status"));

        // With true as the last argument, the banner is shown even though consent was already
        // collected.
        usercentrics.showFirstLayerIfNeeded(listener, true, 1, true);
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("ACCEPT_ALL", lastResponse().getString("userInteraction"));
        // Consent was collected before, so even a forced banner that is accepted reports
        // shouldCollectConsent as false.
        assertFalse(lastResponse().getBoolean("shouldCollectConsent"));
    }

    @Test
    public void eachLayoutReachesTheBannerAndClosingItFails() {
        List<String> titles = new ArrayList<>();
        for (int layout = 0; layout <= 5; layout++) {
            usercentrics.showFirstLayerIfNeeded(listener, false, layout, true);
            idle();
            titles.add(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // Cancelling leaves the banner without an answer, which is reported as a
            // ResponseFailed call.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            idle();
        }

        // Layouts 1 and 5 both give the Sheet title.
        assertEquals(List.of("Privacy settings (default)", "Privacy settings (Sheet)", "Privacy settings (Popup BOTTOM)",
                "Privacy settings (Popup CENTER)", "Privacy settings (Full)", "Privacy settings (Sheet)"), titles);
        assertEquals(6, calls.size());
        assertTrue(calls.stream().allMatch("ResponseFailed(Usercentrics banner returned null response)"::equals));
    }

    @Test
    public void secondLayerShowsWhateverTheStatus() throws Exception {
        // Runs twice, so the second layer still opens after consent was stored by the first
        // denial.
        for (int i = 0; i < 2; i++) {
            usercentrics.showSecondLayer(listener, true);
            idle();
            assertEquals("Privacy settings (second layer)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            click(AlertDialog.BUTTON_NEGATIVE);
        }

        assertEquals(2, calls.size());
        assertEquals("DENY_ALL", lastResponse().getString("userInteraction"));
        assertFalse(lastResponse().getBoolean("shouldCollectConsent"));
    }

    @Test
    public void countryAndRegionComeFromTheReadyStatus() {
        usercentrics.checkCountryAndRegion(listener);
        idle();

        // The region part of the answer is empty.
        assertEquals(List.of("GetLocalizationSucceeded(US, )"), calls);
    }

    @Test
    public void withoutAnyIdTheSdkIsNotReady() {
        // Only the rule set id is removed, which leaves the metadata with no id.
        metaData.remove("com.zalvaza.privacy.usercentrics.RULE_SET_ID");

        usercentrics.showFirstLayerIfNeeded(listener, true, 1, false);
        // Both requests are made before the looper runs, so the two failures are recorded in call
        // order.
        usercentrics.checkCountryAndRegion(listener);
        idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("ResponseFailed(Usercentrics SDK is not initialized)",
                "GetLocalizationFailed(Usercentrics SDK is not initialized)"), calls);
    }

    @Test
    public void ruleSetIdWinsOverSettingsIdAndTheStoredOneWinsLater() {
        // Both ids are now present, and the first query succeeds, so the rule set id is the one
        // used.
        metaData.putString("com.zalvaza.privacy.usercentrics.SETTINGS_ID", "lannozo-settings");
        usercentrics.checkCountryAndRegion(listener);
        idle();
        // With only the settings id left, the console has no configuration for it and the query
        // fails.
        metaData.remove("com.zalvaza.privacy.usercentrics.RULE_SET_ID");
        usercentrics.checkCountryAndRegion(listener);
        idle();
        metaData.putString("com.zalvaza.privacy.usercentrics.RULE_SET_ID", "lannozo-rules");
        // The rule set id is restored but the failure names other-rules, so the id given to
        // reinitialize wins over the metadata.
        usercentrics.reinitialize("other-rules");
        usercentrics.checkCountryAndRegion(listener);
        idle();

        assertEquals(List.of("GetLocalizationSucceeded(US, )",
                "GetLocalizationFailed(No configuration found for id lannozo-settings)",
                "GetLocalizationFailed(No configuration found for id other-rules)"), calls);
    }
}
