package com.soldelin.core.frontend.payment.json;

import com.soldelin.core.frontend.payment.enums.IPaymentEnum;

/**
 * An enum that is written as its number and found again from it.
 */
public interface IEnumGsonTypeAdapter extends IPaymentEnum
{
    void setValue(int value);

    IEnumGsonTypeAdapter valueOf(int value);
}
