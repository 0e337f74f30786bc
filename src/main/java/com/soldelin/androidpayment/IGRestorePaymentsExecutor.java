/*
 * Contract for finding store transactions that are still pending: a copy is made from a prototype
 * for a context, given a delegate, and fetchPendingTransactions then reports either an error
 * message or a list of restorable payments to add.
 */
package com.soldelin.androidpayment;

import java.util.List;

public interface IGRestorePaymentsExecutor<O extends IGContext>
{
    IGRestorePaymentsExecutor createCopyWith(O context);

    void setRestorePaymentsExecutorDelegate(IGRestorePaymentsExecutorDelegate restorePaymentsExecutorDelegate);

    void fetchPendingTransactions();

    interface IGRestorePaymentsExecutorDelegate
    {
        void restorePaymentsExecutorDidFailWithError(String message);

        void restorePaymentsExecutorWantsToAddPayment(List<IGRestorablePayment> restorablePayments);
    }
}
