/*
 * Relays Unity activity callbacks to the IGPurchaseControllerUnity singleton. Destroy, pause,
 * resume and activity results are forwarded, while onCreate and onNewIntent do nothing. Each
 * forward first checks isRegistered, so callbacks that arrive before registerPurchaseController
 * are only logged and then dropped.
 */
package com.soldelin.payment.unity;

import android.content.Intent;
import android.os.Bundle;

import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpaymentunity.IGPurchaseControllerUnity;
import com.soldelin.unity.androidactivityinterfaces.AndroidActivityIntentInterface;
import com.soldelin.unity.androidactivityinterfaces.AndroidActivityStateInterface;
import com.soldelin.unity.androidactivityinterfaces.Context;

public class PaymentUnityActivityListener implements AndroidActivityStateInterface, AndroidActivityIntentInterface {

    /**
     * This is a per-instance field rather than a static one, but its value is the same for every
     * instance.
     */
    private final String TAG = PaymentUnityActivityListener.class.getSimpleName();

    public PaymentUnityActivityListener() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {
        PaymentLog.v(TAG, "onDestroy start");
        // getPurchaseController returns null until registration, so without this check the call
        // would throw NullPointerException.
        if (IGPurchaseControllerUnity.isRegistered()) {
            IGPurchaseControllerUnity.getPurchaseController().onDestroy();
            PaymentLog.v(TAG,"onDestroy forwarded");
        }
        PaymentLog.v(TAG, "onDestroy end");
    }

    @Override
    public void onPause() {
        PaymentLog.v(TAG,"onPause start");
        if (IGPurchaseControllerUnity.isRegistered()) {
            IGPurchaseControllerUnity.getPurchaseController().onPause();
            PaymentLog.v(TAG, "onPause forwarded");
        }
        PaymentLog.v(TAG,"onPause end");
    }

    @Override
    public void onResume() {
        PaymentLog.v(TAG,"onResume start");
        // Logs the registration state on every resume, which shows whether the forward below will
        // happen.
        PaymentLog.v(TAG,"IG Purchase controller Unity is registered %s", String.valueOf(IGPurchaseControllerUnity.isRegistered()));
        if (IGPurchaseControllerUnity.isRegistered()) {
            // The controller gets the activity that Context.getActivity() returns at resume time,
            // not the one passed to registerPurchaseController.
            IGPurchaseControllerUnity.getPurchaseController().onResume(Context.getActivity());
            PaymentLog.v(TAG, "onResume forwarded");
        }
        PaymentLog.v(TAG,"onResume end");
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PaymentLog.v(TAG, "onActivityResult start");
        if (IGPurchaseControllerUnity.isRegistered()) {
            // The request code, result code and intent are passed on unchanged, and a result that
            // arrives before registration is lost.
            IGPurchaseControllerUnity.getPurchaseController().handleActivityResult(requestCode, resultCode, data);
            PaymentLog.v(TAG, "handleActivityResult forwarded");
        }
        PaymentLog.v(TAG, "onActivityResult end");
    }
}
