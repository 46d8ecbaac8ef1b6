package com.lannozo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.calvolia.crosspromotion.Store;
import com.zalvaza.UnityApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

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
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("lannozo://level/7"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, deepLink).setup().get();
        System.out.println("started: " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + ", " + activity.getClass().getSimpleName());

        // The Unity scripts' part.
        MainActivity.OnPMReadyEvent();
        System.out.println("GetAdvertisingID() at once: " + MainActivity.GetAdvertisingID());
        background.forEach(Runnable::run);
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("GetAdvertisingID() later: " + MainActivity.GetAdvertisingID());
        Store.OpenAppDirectly("com.other.game");
        UnityApi.pause(true);
        UnityApi.pause(false);
    }
}
