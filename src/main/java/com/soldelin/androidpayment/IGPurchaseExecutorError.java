package com.soldelin.androidpayment;

/**
 * Why the store could not complete a purchase.
 */
public enum IGPurchaseExecutorError {
    IGPurchaseExecutorErrorUnknown,
    IGPurchaseExecutorErrorUserCancelled,
    IGPurchaseExecutorErrorItemAlreadyOwned
}
