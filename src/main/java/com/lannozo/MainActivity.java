/*
 * Hosts the Unity player and links it to platform services through static state. onCreate loads
 * the native "support" library and runs init, builds the player view, seeds mAdvertisingId with
 * ANDROID_ID and starts a background lookup that may replace it with the advertising ID. A deep
 * link from the launch intent or from onNewIntent is kept in DeepLinkValue and sent to the Unity
 * object AndroidPluginManager. It goes at once if OnPMReadyEvent has already marked the plugin
 * manager ready, or else when it does. On each resume, a Firebase token found by reflection is
 * forwarded to a Facebook notifications service, which is also found by reflection.
 */
package com.lannozo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.O.PFIhzdhRae;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.prime31.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.zalvaza.ICalvoLiaMainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import unnamed.EmkSo;

public class MainActivity extends UnityPlayerActivity implements ICalvoLiaMainActivity
{
    private static final String TAG = "LannozoMainActivity";
    /**
     * Held weakly so this static field does not keep a destroyed activity alive; getActivityRef
     * returns null before onCreate or after collection.
     */
    private static WeakReference<Activity> mActRef;
    /**
     * Starts as a fixed placeholder, then onCreate sets ANDROID_ID and AdvertisingIdTask may later
     * set the advertising ID, so callers can see any of the three depending on timing.
     */
    private static String mAdvertisingId = "ABBA";
    /**
     * Set only by OnPMReadyEvent and cleared in onCreate; while false, deep links are stored but
     * not sent.
     */
    private static boolean PMReady;
    /**
     * Cleared in each onCreate before the launch intent is read.
     */
    private static String DeepLinkValue = "";
    protected static final String gameObjectDL = "AndroidPluginManager";
    protected static final String deeplinkMethodDL = "AfterDeepLink";

    public static String GetAdvertisingID()
    {
        return mAdvertisingId;
    }

    /**
     * Marks the plugin manager ready and delivers a deep link stored before that point, so a link
     * from the launch intent still reaches Unity.
     */
    public static void OnPMReadyEvent()
    {
        PMReady = true;

        if (DeepLinkValue != "")
        {
            try
            {
                UnityPlayer.UnitySendMessage(gameObjectDL, deeplinkMethodDL, DeepLinkValue);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d(TAG, "Exception AfterDeepLink");
            }
        }
    }

    @Override
    public UnityPlayer getUnityPlayer()
    {
        return mUnityPlayer;
    }

    public static Activity getActivityRef()
    {
        return mActRef == null ? null : mActRef.get();
    }

    /**
     * Returns null when the Firebase service class is absent or its static getToken fails, so
     * Firebase stays optional.
     */
    public static String getFirebaseToken()
    {
        try
        {
            Class<?> manager = Class.forName("com.lannozo.plugins.firebase.iid.AMFirebaseInstanceIdService");
            Method tokenGetter = manager.getMethod("getToken");
            return (String) tokenGetter.invoke(null);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void onFirebaseTokenRefresh(String token)
    {
        Log.d("MainActivity", "Firebase token: " + token);
        refreshFBNotificationsToken(token);
    }

    /**
     * Any reflection failure, a missing class included, is swallowed so the app runs without the
     * Facebook notifications plugin.
     */
    private static void refreshFBNotificationsToken(String token)
    {
        try
        {
            Class<?> manager = Class.forName("com.lannozo.plugins.facebook.notifications.AMFacebookNotificationsService");
            Method onTokenRefreshMethod = manager.getMethod("onFirebaseTokenRefresh", String.class);
            onTokenRefreshMethod.invoke(null, token);
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * The library has to be loaded before the native init can be called; a missing library throws
     * here.
     */
    public boolean Start()
    {
        System.loadLibrary("support");
        init();
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (!Start())
        {
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        EmkSo.qrYwHsqUBELCAJFSeScNkujMVkfnYhISZ(this);

        PFIhzdhRae.YUOJTjVvujGRCvTexSuvNUYNFjCEJSsOsFoaodRqkLTPHnFjcwiyegkEv(this);

        // Each new instance waits for OnPMReadyEvent again before sending deep links.
        PMReady = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        mActRef = new WeakReference<>(this);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Assigned to the inherited field that getUnityPlayer returns.
        mUnityPlayer = new LannozoPlayer(this);

        setContentView(mUnityPlayer);

        mUnityPlayer.requestFocus();

        // ANDROID_ID is set at once so GetAdvertisingID has a device value before the background
        // lookup below finishes.
        mAdvertisingId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        new AdvertisingIdTask().execute(getApplicationContext());
        DeepLinkValue = "";
        onDeeplink(this.getIntent());
    }

    /**
     * Static nested class, so the task holds no reference to the activity; it reads only the
     * Context passed to execute and writes the static field.
     */
    private static class AdvertisingIdTask extends AsyncTask<Context, Void, String>
    {
        private static final String TAG = "AdvertisingIdTask";
        @Override
        @SuppressLint("HardwareIds")
        protected String doInBackground(final Context... contexts)
        {
            if (contexts.length == 0)
            {
                return null;
            }

            final Context context = contexts[0];

            boolean error = false;

            AdvertisingIdClient.Info info = null;

            // getAdvertisingIdInfo blocks, which is why this runs on a background thread; each
            // failure only sets error so the fallback below is used.
            try
            {
                info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            }
            catch (final GooglePlayServicesNotAvailableException e)
            {
                error = true;
                e.printStackTrace();
                Log.d(TAG, "Exception 1");
            }
            catch (final GooglePlayServicesRepairableException e)
            {
                error = true;
                e.printStackTrace();
                Log.d(TAG, "Exception 2");
            }
            catch (final Exception e)
            {
                error = true;
                e.printStackTrace();
                Log.d(TAG, "Exception 3");
            }

            // Falls back to ANDROID_ID when the advertising ID could not be fetched
            String result = null;

            try
            {
                // If info is null or getId throws, the catch below leaves result null.
                if (!error)
                {
                    result = info.getId();
                }
                else
                {
                    result = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Log.d(TAG, "Exception 4");
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the main thread; a null result, from no context or a failed fallback, keeps
            // the earlier value.
            if (result != null)
            {
                mAdvertisingId = result;
            }
        }
    }

    /**
     * Only ACTION_VIEW intents count as deep links; the link is stored even when not sent, so
     * OnPMReadyEvent can deliver it later.
     */
    protected void onDeeplink(Intent intent)
    {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action))
        {
            String link = intent.getDataString();
            Log.d("DEEPLINK", "onDeeplink "+link);
            DeepLinkValue = link;
            if(PMReady)
            {
                try
                {
                    UnityPlayer.UnitySendMessage(gameObjectDL, deeplinkMethodDL, DeepLinkValue);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.d(TAG, "Exception AfterDeepLink onDeeplink");
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // An activity that is already running gets later links here instead of in onCreate.
        onDeeplink(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        String token = getFirebaseToken();
        if (token != null && !token.isEmpty())
        {
            onFirebaseTokenRefresh(token);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    // Native initialization from the "support" library
    private native void init();
}
