/*
 * Callback that NativeObservable invokes with the event id and data once that observer's filters
 * pass.
 */
package com.soldelin.unity.nativeruntimecore;

public interface NativeObserver {

    public void fireEvent(int event, Object data);
}
