/*
 * Runs the app's start-up under Robolectric, then drives each plug-in the way the Unity scripts
 * would and prints every answer. The start method prepares the device, launches MainActivity with
 * a deep link, then calls inAppPurchases, remoteConfig and consent in that order. Each of those
 * registers a UnityScriptProxy that prints callbacks before it triggers any work. Background tasks
 * are collected instead of run, and the main looper moves only when idle is called, so every print
 * that waits on an asynchronous answer comes after an explicit idle.
 */
package com.lannozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.calvolia.crosspromotion.Store;
import com.google.firebase.remoteconfig.RemoteConfigBackend;
import com.usercentrics.sdk.UsercentricsConsole;
import com.zalvaza.UnityApi;
import com.zalvaza.UnityScriptProxy;
import com.zalvaza.firebase.remoteconfig.FirebaseRemoteConfigWrapper;
import com.zalvaza.firebase.remoteconfig.unityproxy.JavaNativeProxy;
import com.zalvaza.inapppurchases.google.InAppPurchases;
import com.zalvaza.inapppurchases.google.UnityProxyListener;
import com.zalvaza.inapppurchases.google.data.Product;
import com.zalvaza.privacy.usercentrics.CoreUsercentrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The start (the README's start command): Android launches the app, LannozoApplication and then
 * MainActivity with a deep link, and the Unity scripts call the plug-ins as they would, printing
 * what comes back. The README's command sends the app's log, the Unity stand-in's lines among it,
 * to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // This device has an ANDROID_ID and Google Play services, so an advertising id can be had.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Without this package the advertising id stays the ANDROID_ID even after the background
        // work runs, as MainActivityTest checks.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued into background instead of run, so the advertising id can be
        // read once before it and once after it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("lannozo://level/7"));
        // setup() takes the activity through create, start and resume, which creates the
        // application first; the deep link is only held at this point and is not yet sent to
        // Unity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, deepLink).setup().get();
        System.out.println("started: " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + ", " + activity.getClass().getSimpleName());

        // The Unity scripts' part.
        MainActivity.OnPMReadyEvent();
        System.out.println("GetAdvertisingID() at once: " + MainActivity.GetAdvertisingID());
        // Running the collected tasks and then idling delivers whatever they posted to the main
        // thread, so the second read can differ from the first.
        background.forEach(Runnable::run);
        idle();
        System.out.println("GetAdvertisingID() later: " + MainActivity.GetAdvertisingID());
        // Nothing registers a launcher for this package here, so, as in StoreTest's not-installed
        // case, this logs under CrossPromoStore instead of starting an activity.
        Store.OpenAppDirectly("com.other.game");
        // Both calls show up in the log under the Unity tag as pause, then resume.
        UnityApi.pause(true);
        UnityApi.pause(false);

        inAppPurchases();
        remoteConfig();
        consent();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void inAppPurchases() {
        // The store's console lists one product of each type.
        PlayStore.publish(new ProductDetails("coins_100", ProductType.INAPP));
        PlayStore.publish(new ProductDetails("vip", ProductType.SUBS, "vip-monthly"));

        InAppPurchases purchases = InAppPurchases.getInstance();
        // The listener is set before initialize so that the initialize result is printed too.
        purchases.setUnityProxyListener(UnityScriptProxy.of(UnityProxyListener.class,
                call -> System.out.println("InAppPurchases -> " + call)));
        purchases.initialize();
        idle();
        System.out.println("getStoreCountryCode(): " + purchases.getStoreCountryCode());
        purchases.queryInventory(new String[] {"coins_100"}, new String[] {"vip"});
        idle();
        for (Product product : purchases.getInventory()) {
            System.out.println("getInventory(): " + product.productId + " (" + product.productDetails.getProductType() + ")");
        }
        purchases.queryPurchases();
        idle();
        System.out.println("getPurchases(): " + purchases.getPurchases().size() + " purchases");
        // No payNextPurchase comes first, so, as in InAppPurchasesTest, this purchase is unpaid
        // and is printed as USER_CANCELED with state -1.
        purchases.purchase("coins_100");
        idle();
    }

    private void remoteConfig() {
        FirebaseRemoteConfigWrapper remoteConfig = FirebaseRemoteConfigWrapper.getInstance();
        remoteConfig.setUnityProxyListener(UnityScriptProxy.of(JavaNativeProxy.class,
                call -> System.out.println("RemoteConfig -> " + call)));
        remoteConfig.initialize();
        // The console publishes a template; the game fetches it; then the console changes it.
        RemoteConfigBackend.INSTANCE.publish(new TreeMap<>(Map.of("coins_per_level", "10", "event", "winter")));
        remoteConfig.fetch();
        idle();
        // This change lands after the fetch; the wrapper test expects such a change to reach Unity
        // as UpdateValues, with event listed as missing.
        RemoteConfigBackend.INSTANCE.publish(Map.of("coins_per_level", "20"));
        idle();
    }

    private void consent() {
        // The console lists the services of the manifest's rule set.
        UsercentricsConsole.INSTANCE.publish("lannozo-rules", List.of("analytics", "ads"));
        com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener listener = UnityScriptProxy.of(
                com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener.class,
                call -> System.out.println("Usercentrics -> " + call));
        CoreUsercentrics consent = CoreUsercentrics.getInstance();
        consent.checkCountryAndRegion(listener);
        consent.showFirstLayerIfNeeded(listener, true, 1, false);
        idle();
        // The banner is read after idle, so any dialog that was posted has been shown by now.
        AlertDialog banner = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("banner: " + shadowOf(banner).getTitle() + ", the player answers: "
                + banner.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        banner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // This call repeats after the click, so what the listener prints next shows how asking
        // again behaves once the banner was answered.
        consent.showFirstLayerIfNeeded(listener, true, 1, false);
        idle();
    }
}
