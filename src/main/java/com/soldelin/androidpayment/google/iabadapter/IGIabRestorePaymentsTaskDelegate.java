package com.soldelin.androidpayment.google.iabadapter;

import com.soldelin.androidpayment.IGRestorablePayment;

import java.util.List;

/**
 * Receives the owned purchases read from the store as restorable payments, or the error.
 */
public interface IGIabRestorePaymentsTaskDelegate {

    void restorePaymentsTaskDidFailWithError(String reason);

    void restorePaymentsTaskWantsToAddPayment(List<IGRestorablePayment> restorablePayments);
}
