/*
 * Holds an activity and a delegate, and on authenticate reports success to that delegate straight
 * away, with no other check.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

public class Authentificator {

    private Activity activity;
    private AuthentificationDelegate delegate;

    /**
     * Returns a new instance bound to the given activity and delegate; this instance's own fields
     * are neither read nor changed.
     */
    public Authentificator createCopyWith(Activity activity, AuthentificationDelegate delegate){
        return new Authentificator(activity, delegate);
    }

    public Authentificator(Activity activity, AuthentificationDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    public Authentificator(){
        // nothing to do
    }

    public AuthentificationDelegate getDelegate(){
        return delegate;
    }

    public Activity getActivity(){
        return activity;
    }

    /**
     * Calls back synchronously; with a null delegate, as after the no-argument constructor, this
     * throws NullPointerException.
     */
    public void authenticate() {
        delegate.didAuthentificate(this);
    }

}
