package com.soldelin.core.frontend.payment.provider.google.fragment;

public interface IGoogleLifecycleCallbacks
{
    /** The provider's activity came back to the foreground. */
    void onResume();
}
