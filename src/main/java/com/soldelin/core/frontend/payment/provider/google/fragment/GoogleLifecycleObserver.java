/*
 * Registers with the activity's Application for lifecycle events and passes on to
 * IGoogleLifecycleCallbacks only the resumes of the one activity it was given. Calling initialize
 * again moves the registration over to the new activity.
 */
package com.soldelin.core.frontend.payment.provider.google.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the provider's activity and tells the provider each time it resumes.
 */
public class GoogleLifecycleObserver implements Application.ActivityLifecycleCallbacks
{
    private Activity activity;
    private IGoogleLifecycleCallbacks callbacks;

    public void initialize(Activity activity, IGoogleLifecycleCallbacks callbacks)
    {
        // Unregisters from the previous activity's application first, so a repeated initialize
        // does not leave two registrations that would deliver each resume twice.
        if (this.activity != null)
        {
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        this.activity = activity;
        this.callbacks = callbacks;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // The Application reports every activity in the app, so this identity check keeps the
        // resumes of other activities away from the callbacks.
        if (activity == this.activity)
        {
            this.callbacks.onResume();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
