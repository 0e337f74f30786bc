/*
 * Consumes a Google Play purchase: confirm reads the purchase token from the stored receipt JSON
 * and calls consumePurchase on the in-app billing service. The receipt must be given through
 * setReceipt first, and the instance must have a context, as createCopyWith gives it. It keeps its
 * own receipt field instead of extending APurchaseConfirmator.
 */
package com.soldelin.androidpayment.google;

import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.soldelin.androidpayment.IGPurchaseConfirmator;
import com.soldelin.androidpayment.PaymentLog;

import org.json.JSONObject;

public class IGGooglePlayPurchaseConfirmator implements IGPurchaseConfirmator<IGGooglePlayContext>
{
    private static final String TAG = IGGooglePlayPurchaseConfirmator.class.getSimpleName();
    private IGGooglePlayContext context;
    private String receiptAsJSON;

    public IGGooglePlayPurchaseConfirmator()
    {
    }

    public IGGooglePlayPurchaseConfirmator(IGGooglePlayContext context)
    {
        this.context = context;
    }

    @Override
    public IGGooglePlayPurchaseConfirmator createCopyWith(IGGooglePlayContext context)
    {
        return new IGGooglePlayPurchaseConfirmator(context);
    }

    @Override
    public void confirm()
    {
        try
        {
            // When the service connection reports not connected, nothing is consumed and confirm
            // returns after logging.
            if (!context.getServiceConnection().isConnected())
            {
                PaymentLog.v(TAG, "Can not request products due to: %s", IGGooglePlayHelper.getResponseDesc(IGGooglePlayHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE));
                PaymentLog.v(TAG, "Can not consume due to: %s", IGGooglePlayHelper.getResponseDesc(IGGooglePlayHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE));
                return;
            }
            IInAppBillingService billingService =
                    ((IGGooglePlayServiceConnection) context.getServiceConnection()).getInAppBillingService();
            // The response code is only logged; neither it nor a RemoteException reaches the
            // caller.
            int response = billingService.consumePurchase(3, context.getActivity().getPackageName(), extractTokenFromReceipt());
            PaymentLog.v(TAG, "consume response: %s", String.valueOf(response));
        }
        catch (RemoteException ignore)
        {
            PaymentLog.e(TAG, "consume");
        }
    }

    private String extractTokenFromReceipt()
    {
        PaymentLog.v(TAG, "extract token from receipt");
        String token = null;
        try
        {
            JSONObject recObj = new JSONObject(getReceiptAsJSON());
            // Prefers the token key and falls back to purchaseToken. If neither exists the result
            // is an empty string, and any exception while parsing yields null.
            token = recObj.optString("token", recObj.optString("purchaseToken"));
        }
        catch (Exception ignore)
        {
            PaymentLog.e(TAG, "extractTokenFromReceipt");
        }
        return token;
    }

    public String getReceiptAsJSON()
    {
        return receiptAsJSON;
    }

    @Override
    public void setReceipt(String receiptAsJSON)
    {
        this.receiptAsJSON = receiptAsJSON;
    }
}
