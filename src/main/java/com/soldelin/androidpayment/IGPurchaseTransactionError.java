package com.soldelin.androidpayment;

/**
 * Which step of a purchase transaction failed: the store purchase or the receipt validation.
 */
public enum IGPurchaseTransactionError {
    IGPurchaseTransactionErrorPurchaseFailed,
    IGPurchaseTransactionErrorValidationFailed
}
