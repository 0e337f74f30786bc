/*
 * Base restore executor that only stores the delegate given through
 * setRestorePaymentsExecutorDelegate; subclasses read it back through the getter, which returns
 * null until a delegate is set.
 */
package com.soldelin.androidpayment.generic;

import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGRestorePaymentsExecutor;

public abstract class ARestorePaymentExecutor<O extends IGContext> implements IGRestorePaymentsExecutor<O>
{
    private IGRestorePaymentsExecutorDelegate restorePaymentsExecutorDelegate;

    public IGRestorePaymentsExecutorDelegate getRestorePaymentsExecutorDelegate()
    {
        return restorePaymentsExecutorDelegate;
    }

    @Override
    public void setRestorePaymentsExecutorDelegate(IGRestorePaymentsExecutorDelegate restorePaymentsExecutorDelegate)
    {
        this.restorePaymentsExecutorDelegate = restorePaymentsExecutorDelegate;
    }
}
