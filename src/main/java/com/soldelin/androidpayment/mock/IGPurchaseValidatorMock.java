/*
 * Simulates purchase validation. createCopyWith builds a validator for the given config, delegate,
 * session and context and keeps this instance's failure text. validate answers the delegate after
 * a 3 ms delay on a timer thread. A null failureError means validation succeeds; any non-null
 * value is passed to the delegate as the failure.
 */
package com.soldelin.androidpayment.mock;

import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGPurchaseValidator;

import java.util.Timer;
import java.util.TimerTask;

public class IGPurchaseValidatorMock extends IGPurchaseValidator {
  /**
   * The error to be reported.
   */
  private String failureError;

  public IGPurchaseValidatorMock(IGPaymentConfig paymentConfig,
                                 IGPurchaseValidatorDelegate delegate,
                                 IGPaymentSession paymentSession,
                                 IGContext context) {
    super(paymentConfig, delegate, paymentSession, context);
  }

  public IGPurchaseValidatorMock(IGPaymentConfig paymentConfig) {
    // Delegate, session and context are passed as null; createCopyWith supplies them for the copy.
    this(paymentConfig, null, null, null);
  }

  public IGPurchaseValidatorMock() {
  }

  @Override
  public IGPurchaseValidator createCopyWith(IGPaymentConfig config,
                                            IGPurchaseValidatorDelegate delegate,
                                            IGPaymentSession paymentSession,
                                            IGContext context) {
    IGPurchaseValidatorMock validatorMock = new IGPurchaseValidatorMock(config,
                                                                        delegate,
                                                                        paymentSession,
                                                                        context);
    validatorMock.setFailureError(this.failureError);
    return validatorMock;
  }

  @Override
  public void validate() {
    // The task cancels its own timer, so the thread ends after one run, and the delegate is called
    // from that timer thread.
    Timer timer = new Timer("demon");
    timer.schedule(new TimerTask() {
                     @Override
                     public void run() {
                       timer.cancel();
                       onProcessed();
                     }
                   }, 3L
    );
  }

  /**
   * Sends the corresponding success or error response to the validator delegate.
   */
  public void onProcessed() {
    // The outcome is decided when the timer fires, so a setFailureError call made after validate
    // but within the 3 ms delay still changes the result.
    if (failureError == null) {
      super.getValidatorDelegate().purchaseValidatorDidValidate();
    } else {
      super.getValidatorDelegate().purchaseValidatorDidFailWithError(failureError);
    }
  }

  public String getFailureError() {
    return failureError;
  }

  public void setFailureError(String failureError) {
    this.failureError = failureError;
  }
}
