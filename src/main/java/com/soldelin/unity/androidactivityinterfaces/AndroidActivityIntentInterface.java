package com.soldelin.unity.androidactivityinterfaces;

import android.content.Intent;

/**
 * Intents and activity results that the game's activity hands on to a plug-in.
 */
public interface AndroidActivityIntentInterface {
    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
