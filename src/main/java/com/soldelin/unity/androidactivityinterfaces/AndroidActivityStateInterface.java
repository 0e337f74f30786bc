package com.soldelin.unity.androidactivityinterfaces;

import android.os.Bundle;

/**
 * Lifecycle calls that the game's activity hands on to a plug-in.
 */
public interface AndroidActivityStateInterface {
    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onPause();

    void onResume();
}
