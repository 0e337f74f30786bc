package com.soldelin.androidpaymentunity;

import android.app.Activity;

import com.soldelin.androidpayment.Api;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentModule;
import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpayment.controller.IGPurchaseController;
import com.soldelin.unity.nativeruntimecore.NativeObservable;
import com.soldelin.unity.nativeruntimecore.NativeObserver;

/**
 * This is just a wrapper class for the IGPurchaseController basic implementation.
 */
@Api
public class IGPurchaseControllerUnity extends IGPurchaseController {

    private static final String TAG = IGPurchaseControllerUnity.class.getSimpleName();

    /**
     * Set once by registerPurchaseController. Nothing in this class resets it, so it lasts for the
     * process.
     */
    private static IGPurchaseControllerUnity staticInstance;

    /**
     * Observer to forward to event to unity
     *
     */
    private NativeObservable nativeObservable = new NativeObservable();

    /**
     * Check if the purchase controller is already registered. If yes, it is available via
     * {@link #getPurchaseController()}.
     *
     * @return true if the controller is registered already.
     */
    @Api
    public static boolean isRegistered() {
        return staticInstance != null;
    }

    /**
     * Creates a new IGPurchaseControllerUnity with given Activity and IGPaymentConfig. This method
     * should only called from unity once.
     *
     *
     * @param context       Android activity associated with current payment controller.
     * @param configuration Payment configuration.
     */
    @Api
    public static void registerPurchaseController(Activity context, IGPaymentConfig configuration) {
        // The configuration is read before the duplicate check, so a null configuration throws
        // NullPointerException on any call.
        PaymentLog.v(TAG, "Register purchase controller with purchaseConfig %s and provider %s.",
                configuration.getPaymentBackend(), configuration.getConfigPaymentProvider());

        // Only the first call creates the instance. The check and the assignment are not
        // synchronized.
        if (staticInstance == null) {
            PaymentLog.v(TAG, "Successfully created purchase controller");
            staticInstance = new IGPurchaseControllerUnity(context, configuration);
        } else {
            PaymentLog.v(TAG, "registerPurchaseController invoked twice. Cancel");
            // A second registration fails loudly and leaves the first controller in place.
            throw new RuntimeException(
                    "The purchase controller is already registered. Its only possible to register once.");
        }
    }

    /**
     * Creates a new IGPurchaseControllerUnity with given Activity and IGPaymentConfig.
     *
     * @param context Android activity associated with current payment controller
     * @param config  Payment configuration.
     */
    public IGPurchaseControllerUnity(Activity context, IGPaymentConfig config) {
        // The constructor is public, so an instance built directly is not stored in staticInstance
        // and is not returned by getPurchaseController().
        super(IGPaymentModule.getModule(context, config));
    }

    /**
     * @return purchase controller instance
     */
    @Api
    public static IGPurchaseControllerUnity getPurchaseController() {
        // Returns null until registerPurchaseController has succeeded. Callers should check
        // isRegistered() first.
        return staticInstance;
    }

    /**
     * Adds an new observer to the observable object.
     *
     * @param target The target observer that gets informed if some event is triggered
     * @param event  Specifies the event for the observer. See purchase event list for possible values.
     */
    @Api
    public void addTarget(NativeObserver target, int event) {
        PaymentLog.v(TAG, "add target with event %s", String.valueOf(event));
        // Invalid event ids are logged and dropped. No exception reaches the caller.
        if (checkEventValid(event)) {
            nativeObservable.addTarget(target, event);
        } else {
            PaymentLog.e(TAG, "Did not register target observer. Event with id %s is not valid.", String.valueOf(event));
        }
    }

    /**
     * Removes an observer from the list in the observable object.
     *
     * @param target The target observer to remove
     * @param event  Specifies the event to remove. See purchase event list for possible values.
     */
    @Api
    public void removeTarget(NativeObserver target, int event) {
        PaymentLog.v(TAG, String.format("remove target with event %s", event));
        if (checkEventValid(event)) {
            nativeObservable.removeTarget(target, event);
        } else {
            PaymentLog.e(TAG, "Did not remove target observer. Event with id %s is not valid.", String.valueOf(event));
        }
    }

    /**
     * This method broadcast the event and as well informed the unity addTarget's from
     * {@link #addTarget(NativeObserver, int)}
     */
    @Override
    protected void broadCastEvent(IGPurchaseEvent event, Object data) {
        PaymentLog.v(TAG, "broadcasting event with parameter %s, for event %s", data, event);
        // Listeners in the base controller are told first, and the Unity observers after them.
        super.broadCastEvent(event, data);
        // The int value from getVal() must match the id given to addTarget, or no Unity observer
        // gets the event.
        nativeObservable.fireEvent(event.getVal(), data);
    }

}
