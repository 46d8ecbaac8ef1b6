package com.zalvaza;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Static access to the Unity runtime; every call goes through UnityPlayer.currentActivity, so
 * results depend on whichever activity Unity currently holds.
 */
public final class UnityApi {

    public static final String TAG = "UnityApi";

    private UnityApi() { }

    public static void sendMessage(String objectName, String methodName, String messageContent) {
        UnityPlayer.UnitySendMessage(objectName, methodName, messageContent);
    }

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Silently does nothing when the current activity does not expose a UnityPlayer; the reason is
     * only logged.
     */
    public static void pause(boolean pause) {
        UnityPlayer unityPlayer = getUnityPlayer("pause");
        if (unityPlayer == null) {
            return;
        }
        // call resume or pause method on UnityPlayer
        if (pause) {
            unityPlayer.pause();
        } else {
            unityPlayer.resume();
        }
    }

    /**
     * Returns null unless the current activity implements ICalvoLiaMainActivity and returns a
     * non-null player; callerName only labels the log message.
     */
    private static UnityPlayer getUnityPlayer(String callerName) {
        // check if current activity is of correct class
        ICalvoLiaMainActivity activity =  null;
        if (UnityPlayer.currentActivity instanceof ICalvoLiaMainActivity) {
                activity = (ICalvoLiaMainActivity) UnityPlayer.currentActivity;
        }

        if (activity == null) {
            // if not, report an error
            Log.e(TAG,
                    String.format("UnityApi::%s Current activity is not of class %s. Unity APIs are inaccessible. Aborting.",
                            callerName, ICalvoLiaMainActivity.class.getName()));
            return null;
        }

        // check if Unity player is available
        if (activity.getUnityPlayer() == null) {
            // if not, report an error
            Log.e(TAG,
                    String.format("UnityApi::%s Unity Player is inaccessible despite correct current activity class. Aborting.",
                            callerName));
            return null;
        }

        return activity.getUnityPlayer();
    }

}
