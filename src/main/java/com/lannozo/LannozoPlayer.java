package com.lannozo;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * The Unity player that MainActivity shows as its content view.
 */
public class LannozoPlayer extends UnityPlayer
{
    public LannozoPlayer(Context context)
    {
        super(context);
    }
}
