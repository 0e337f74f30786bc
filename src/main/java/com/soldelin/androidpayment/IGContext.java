/*
 * Wraps the Activity that payment components work with; the mock-game and mode setters accept
 * values but ignore them.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

public class IGContext {

    private Activity activity;

    public IGContext(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setMockGame(String mockGame) {
        // Not supported with this Jar
    }

    public void setMode(int mode) {
        // Not supported
    }
}
