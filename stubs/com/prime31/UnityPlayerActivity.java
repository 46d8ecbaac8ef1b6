// Stand-in for the prime31 Unity plug-in's activity base class, which is not here: an activity
// that holds the Unity player for its subclass to create.
package com.prime31;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;
}
