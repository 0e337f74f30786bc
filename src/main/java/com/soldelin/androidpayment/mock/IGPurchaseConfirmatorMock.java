package com.soldelin.androidpayment.mock;

import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPurchaseConfirmator;

/**
 * Purchase confirmator mock from the original IGPurchaseConfirmator, for more info have a look at
 * the parent class.
 */
public class IGPurchaseConfirmatorMock implements IGPurchaseConfirmator<IGContext> {

  /**
   * Confirms nothing and keeps no receipt.
   */
  public IGPurchaseConfirmatorMock() {
  }

  /**
   * The config is accepted but never stored.
   */
  public IGPurchaseConfirmatorMock(IGPaymentConfig paymentConfig) {
  }

  @Override
  public void setReceipt(String receipt) {

  }

  @Override
  public void confirm() {

  }

  @Override
  public IGPurchaseConfirmator createCopyWith(IGContext context) {
    // Returns a fresh mock and ignores the context.
    return new IGPurchaseConfirmatorMock();
  }
}
