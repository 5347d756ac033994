package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine supplies to a plug-in at run time. It
 * holds only what this plug-in reads: the activity that the Unity player runs in, which the host
 * sets. The packaged jar leaves this class out.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
