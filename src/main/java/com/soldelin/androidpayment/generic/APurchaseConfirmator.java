/*
 * Stores the receipt string given to setReceipt for subclasses to read through getReceipt; it
 * stays null until set.
 */
package com.soldelin.androidpayment.generic;

import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGPurchaseConfirmator;

public abstract class APurchaseConfirmator<O extends IGContext> implements IGPurchaseConfirmator<O>
{
    private String receipt;


    @Override
    public void setReceipt(String receipt)
    {
        this.receipt = receipt;
    }

    public String getReceipt()
    {
        return receipt;
    }
}
