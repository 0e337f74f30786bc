package com.soldelin.androidpayment.google.iabadapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soldelin.androidpayment.IGPaymentModule;
import com.soldelin.androidpayment.IGPurchaseExecutor;
import com.soldelin.androidpayment.PaymentLog;

/**
 * Activity that redirects to the Google market google play service.
 */
public class StartMarket extends Activity {

  /**
   * The TAG for this class.
   */
  private final String TAG = StartMarket.class.getSimpleName();
  /**
   * The payment module.
   */
  private IGPaymentModule paymentModule;

  /**
   * The module has to be set before create() runs, since create() and handleResult() both read it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setPaymentModule(IGPaymentModule.getModule());
    this.create();
  }

  /**
   * Setting up all variables on create phase.
   */
  public void create() {
    // Every outcome except a successful start ends with finish(): no executor, a purchase already
    // running, a refused start, or any exception.
    try {
      PaymentLog.v(TAG, "create start market activity");
      IGPurchaseExecutor purchaseExecutor = getPurchaseExecutor();

      if (purchaseExecutor != null) {
        if (!purchaseExecutor.isPurchaseInProgress()) {
          //If the purchase starting was unsuccessful, terminate this activity
          if (!purchaseExecutor.startPurchasing(this)) {
            this.finish();
          }
        } else {
          PaymentLog.e("StartMarket.activity",
                       "Start market activity even if a purchase is"
                                   + " already in progress");
          this.finish();
        }
      } else {
        PaymentLog.e("StartMarket.activity",
                     "Start market activity is being started without a"
                                 + " purchase to process");
        this.finish();
      }
    } catch (Exception e) {
      PaymentLog.e("StartMarket.activity",
                   "Start market activity exited due to a unknown reason");
      this.finish();
    }
  }

  /**
   * Every result goes through handleResult, which falls back to the default handling when the
   * payment code does not claim it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    handleResult(requestCode, resultCode, data);
  }

  /**
   * Handling the purchase result.
   *
   * @param requestCode The request code.
   * @param resultCode  The result code.
   * @param data        The data.
   */
  public void handleResult(int requestCode, int resultCode, Intent data) {
    PaymentLog.v(TAG, "handle result");

    // paymentModule must be non-null here; unlike getPurchaseExecutor, this path does not check
    // it.
    boolean didHandle = paymentModule.getActorBuilder()
        .handleActivityResult(requestCode, resultCode, data);

    // The activity stays open when the result was not handled; it closes only after the actor
    // builder takes the result.
    if (!didHandle) {
      super.onActivityResult(requestCode, resultCode, data);
    } else {
      PaymentLog.v("StartMarket.activity", "Purchase successfully handled.");
      this.finish();
    }
  }

  @Override
  protected void onDestroy() {
    // Runs before super.onDestroy so the executor still sees this activity when it is told it is
    // going away.
    this.destroy();

    super.onDestroy();
  }

  /**
   * Destroying the activity this involves stopping the purchase if the activity has exited while a
   * purchase was under progress.
   */
  public void destroy() {
    try {
      IGPurchaseExecutor purchaseExecutor = getPurchaseExecutor();
      // The executor is told only while a purchase is still in progress; completed or absent
      // purchases need no notice.
      if (purchaseExecutor != null && purchaseExecutor.isPurchaseInProgress()) {
        purchaseExecutor.onPurchaseActivityDestroy();
      }
      this.finish();
    } catch (Exception ex) {
      // Exceptions are only printed, so teardown always continues to super.onDestroy.
      ex.printStackTrace();
    }
  }

  /**
   * Returns the purchase executor, or null if none is available.
   *
   * @return The purchase executor.
   */
  public IGPurchaseExecutor getPurchaseExecutor() {
    // Returns null when the module, its actor builder or its executor is missing. getActorBuilder
    // is called again for each check.
    return paymentModule != null && paymentModule.getActorBuilder() != null &&
           paymentModule.getActorBuilder().getPurchaseExecutor() != null ?
           paymentModule.getActorBuilder().getPurchaseExecutor() :
           null;
  }

  /**
   * Sets the IGPayment Module to be used to retrieve IGPurchase executor and purchase confirm
   * within the activity.
   *
   * @param paymentModule The payment module.
   */
  public void setPaymentModule(IGPaymentModule paymentModule) {
    this.paymentModule = paymentModule;
  }

  /**
   * Returns the IGPayment Module to be used to retrieve IGPurchase executor and purchase confirm
   * within the activity.
   *
   * @return paymentModule
   */
  public IGPaymentModule getPaymentModule() {
    return paymentModule;
  }

}
