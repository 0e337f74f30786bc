/*
 * Stand-in for Google Play services' PendingResult (Play services is not rebuilt): the result of
 * a call to the service, handed to the callback set on it on the main thread, as the service's
 * answers arrive.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
