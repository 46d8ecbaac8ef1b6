package com.zalvaza;

import com.unity3d.player.UnityPlayer;

/**
 * Implemented by the activity that hosts the Unity player, so that UnityApi can reach the player.
 */
public interface ICalvoLiaMainActivity {

    UnityPlayer getUnityPlayer();
}
