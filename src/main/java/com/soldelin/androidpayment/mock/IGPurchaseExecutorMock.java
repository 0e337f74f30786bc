/*
 * Simulates a purchase executor. A configured instance is a template whose createCopyWith passes
 * its delegate, confirmator, config and error to a new executor. buy answers the delegate after a
 * 3 ms delay on a timer thread, and only the preset error decides the outcome: without one the
 * delegate gets fixed receipt strings, otherwise the error wrapped in IGError. The activity hooks
 * report no purchase in progress and refuse to start one.
 */
package com.soldelin.androidpayment.mock;

import android.app.Activity;

import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGError;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGPurchaseConfirmator;
import com.soldelin.androidpayment.IGPurchaseExecutor;
import com.soldelin.androidpayment.IGPurchaseExecutorError;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Purchase executor mock from the original IGPurchaseExecutor, for more info have a look at the
 * parent class.
 */
public class IGPurchaseExecutorMock implements IGPurchaseExecutor<IGContext> {

  /**
   * The IGPaymentConfig instance.
   */
  private IGPaymentConfig paymentConfig;
  private IGPurchaseExecutorDelegate delegate;
  private IGPurchaseConfirmator confirmator;
  /**
   * The error code to be reported.
   */
  private IGPurchaseExecutorError error;

  public IGPurchaseExecutorMock(IGContext context) {
  }

  public IGPurchaseExecutorMock() {
  }

  @Override
  public IGPurchaseExecutor createCopyWith(IGContext context) {
    /**
     * Setting the delegate, the IGPurchaseConfirmator, the IGPaymentConfig.
     */
    IGPurchaseExecutorMock purchaseExecutorMock = new IGPurchaseExecutorMock(context);
    purchaseExecutorMock.confirmator = new IGPurchaseConfirmatorMock();
    purchaseExecutorMock.paymentConfig = paymentConfig;
    // The copy shares this instance's delegate, so callbacks from any copy go to the delegate set
    // on the template.
    purchaseExecutorMock.delegate = this.delegate;
    purchaseExecutorMock.confirmator = this.confirmator;
    purchaseExecutorMock.error = this.error;
    return purchaseExecutorMock;
  }

  @Override
  public void buy() {
    Timer timer = new Timer("demon");
    timer.schedule(new TimerTask() {
                     @Override
                     public void run() {
                       // Cancelling the timer from inside its task ends the timer thread after
                       // this single callback; the delegate is called on that thread.
                       timer.cancel();
                       onProcessed();
                     }
                   }, 3L
    );
  }

  /**
   * Sends the corresponding success or error response to the executor delegate.
   */
  public void onProcessed() {
    if (error == null) {
      // Success always reports the literal strings "receiptJson" and "receiptSignature" as the
      // receipt data and signature.
      delegate.purchaseExecutorDidFinishPurchaseWithReceiptData("receiptJson", "receiptSignature");
    } else {
      IGError<IGPurchaseExecutorError, String> igError = new IGError<>(error);
      delegate.purchaseExecutorDidFailWithError(igError);
    }
  }

  @Override
  public void confirm() {
    // Needs a confirmator, either set through setPurchaseConfirmator or carried over by
    // createCopyWith; a null confirmator throws a NullPointerException here.
    confirmator.confirm();
  }

  @Override
  public void setPaymentSession(IGPaymentSession session) {
  }

  @Override
  public boolean isPurchaseInProgress() {
    return false;
  }

  @Override
  public boolean startPurchasing(Activity activity) {
    // Returning false makes a caller such as the StartMarket activity finish at once, because no
    // purchase flow is started.
    return false;
  }

  @Override
  public void cancelPurchase() {

  }

  @Override
  public void onPurchaseActivityDestroy() {

  }

  @Override
  public void setExecutorDelegate(IGPurchaseExecutorDelegate executorDelegate) {
    this.delegate = executorDelegate;
  }

  @Override
  public void setPurchaseConfirmator(IGPurchaseConfirmator purchaseConfirmator) {
    confirmator = purchaseConfirmator;
  }

  @Override
  public void setPaymentConfig(IGPaymentConfig config) {
    paymentConfig = config;
  }

  public IGPaymentConfig getPaymentConfig() {
    return paymentConfig;
  }

  public IGPurchaseExecutorError getError() {
    return error;
  }

  public void setError(IGPurchaseExecutorError error) {
    this.error = error;
  }
}
