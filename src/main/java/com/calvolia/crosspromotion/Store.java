package com.calvolia.crosspromotion;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Handles in game cross promotion of other applications.
 * Called from the Unity runtime, works on UnityPlayer.currentActivity.
 */
public class Store {
    private static final String TAG = "CrossPromoStore";

    /**
     *
     * @param type Package of the application that should handle the link, e.g. a store application.
     * @param appId - Link of the product to be opened, e.g. full URL to the application in the corresponding store.
     */
    public static void Open(String type, String appId) {
        Intent goToMarket = new  Intent(Intent.ACTION_VIEW);
        goToMarket.setData(Uri.parse(appId));
        // Restricts resolution to the given package; if that package is not installed or cannot
        // handle the URI, only a log entry is produced.
        goToMarket.setPackage(type);
        try {
            UnityPlayer.currentActivity.startActivity(goToMarket);
        }
        catch( ActivityNotFoundException e ) {
            Log.e(TAG,"No application in " + type + " can open " + appId);
        }
    }

    /**
     * Only the "overlay" extra is conditional; "callerId" is always attached, even when null.
     */
    public static void OpenDeeplinkWithIntent(String packageName, String deepLink, boolean overlay, String callerId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLink));
        intent.setPackage(packageName);
        if (overlay) {
            intent.putExtra("overlay",true);
        }
        intent.putExtra("callerId",callerId);
        UnityPlayer.currentActivity.getPackageManager();
        try {
            // With request code 0 the result reaches the current activity's onActivityResult.
            UnityPlayer.currentActivity.startActivityForResult(intent, 0);
        }
        catch( ActivityNotFoundException e ) {
            // The retry drops the package, so any application that handles the link may open it;
            // when none does, only a log entry is produced.
            intent.setPackage(null);
            try {
                UnityPlayer.currentActivity.startActivity(intent);
            }
            catch( ActivityNotFoundException notHandled ) {
                Log.e(TAG,"No application can open the deep link " + deepLink);
            }
        }
    }

    /**
     * Uses the package's launcher entry point rather than a URI, so no store or deep link is
     * involved.
     */
    public static void OpenAppDirectly(String packageName) {
        Intent intent = UnityPlayer.currentActivity.getPackageManager()
                .getLaunchIntentForPackage(packageName);

        // The package manager returns null when the package is not installed or has no launchable
        // activity; only a log entry is produced then.
        if (intent != null) {
            Log.i(TAG,"Opening app directly with intent "+packageName);
            UnityPlayer.currentActivity.startActivity(intent);
        } else {
            Log.e(TAG,"Attempted direct app launch but launch intent was null!");
        }
    }

}
