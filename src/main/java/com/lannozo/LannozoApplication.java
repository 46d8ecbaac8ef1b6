package com.lannozo;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Application subclass that sets up optional SDKs by reflection, so the app still starts when any
 * of them is left out of the build.
 */
public class LannozoApplication extends Application
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // Any failure here is swallowed on purpose, so a missing MultiDex never stops start-up.
        try
        {
            // MultiDex is looked up by reflection so the app still runs when it is absent
            Class<?> cls = Class.forName("android.support.multidex.MultiDex");
            cls.getMethod("install", Context.class).invoke(null, this);
        }
        catch (final Exception e)
        {
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize
        try
        {
            // This is looked up by reflection so the app still starts without this SDK on the
            // classpath. A lookup failure is only logged.
            Class<?> cls = Class.forName("com.applovin.sdk.AppLovinSdk");
            cls.getMethod("initializeSdk", Application.class).invoke(null, this);
        }
        catch (Exception e)
        {
            Log.i("AppLovinSdk", "Missing applovin class - skipping initialization " + e.toString());
        }

        // Initialize
        try
        {
            Class<?> cls = Class.forName("com.millennialmedia.MMSDK");
            cls.getMethod("initialize", Application.class).invoke(null, this);
        }
        catch (Exception e)
        {
            // Only the SDK's own exception type is logged, which reflection hands on as the cause.
            // A missing class or method fails without any log.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if ( cause.getClass().getName().equals("com.millennialmedia.MMException") )
                Log.i("AOLUnityPlugin", "AOL init ERROR " + cause.toString());
        }
    }
}
