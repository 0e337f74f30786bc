/*
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine is not rebuilt): a plain
 * activity that the game runs in, and that is UnityPlayer.currentActivity once created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
