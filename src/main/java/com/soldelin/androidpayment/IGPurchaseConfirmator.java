package com.soldelin.androidpayment;

/**
 * the interface for the purchase confirmator.
 * Initiator for the internal work to finish a purchase.
 */
public interface IGPurchaseConfirmator<O extends IGContext>
{
    /**
     * Returns a copy bound to the context. The receipt is set separately through setReceipt.
     */
    IGPurchaseConfirmator createCopyWith(O context);

    void setReceipt(String receipt);

    /**
     * confirm function
     */
    void confirm();
}
