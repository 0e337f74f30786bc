/*
 * Google Play context type that passes the activity and Google Play service connection straight to
 * IGServiceConnectionContext.
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;

import com.soldelin.androidpayment.IGServiceConnectionContext;

public class IGGooglePlayContext extends IGServiceConnectionContext
{
    public IGGooglePlayContext(Activity activity, IGGooglePlayServiceConnection serviceConnection)
    {
        super(activity, serviceConnection);
    }
}
