package com.soldelin.unity.androidactivityinterfaces;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The activity that the Unity game runs in.
 */
public class Context {
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }
}
