/*
 * Stand-in for Google Play services' ResultCallback (Play services is not rebuilt): receives a
 * PendingResult's result on the main thread.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
