/*
 * Simulates fetching the payment session for a restorable payment. createCopyWith builds a request
 * for the given config and payment and keeps this instance's preset session and error.
 * requestSession answers the delegate after a 3 ms delay on a timer thread. onProcessed reports
 * the preset session together with the restorable payment when a session is set, and otherwise
 * wraps an error in IGError.
 */
package com.soldelin.androidpayment.mock;

import com.soldelin.androidpayment.IGError;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGPaymentSessionCreator;
import com.soldelin.androidpayment.IGPaymentSessionRequest;
import com.soldelin.androidpayment.IGRestorablePayment;

import java.util.Timer;
import java.util.TimerTask;

public class IGPaymentSessionRequestMock extends IGPaymentSessionRequest {

  /**
   * The session that should be returned.
   */
  private IGPaymentSession returnSession;
  /**
   * The associated restorable payment.
   */
  private IGRestorablePayment restorablePayment;
  /**
   * The error that should be returned.
   */
  private IGPaymentSessionCreator.SessionCreationError error;

  public IGPaymentSessionRequestMock(IGPaymentConfig config,
                                     IGRestorablePayment payment) {
    super(config, payment);
  }

  public IGPaymentSessionRequestMock() {
  }

  @Override
  public IGPaymentSessionRequest createCopyWith(IGPaymentConfig paymentConfig, IGRestorablePayment restorablePayment) {
    IGPaymentSessionRequestMock paymentSessionRequest = new IGPaymentSessionRequestMock(paymentConfig,
                                                                                        restorablePayment);
    paymentSessionRequest.returnSession = returnSession;
    // The copy's restorablePayment comes from the argument, not from this instance, so the
    // callback pairs the session with the payment the copy was made for.
    paymentSessionRequest.restorablePayment = restorablePayment;
    paymentSessionRequest.error = error;
    return paymentSessionRequest;
  }

  @Override
  public void requestSession() {
    // The timer is cancelled inside its own task, so its thread stops after this one callback; the
    // delegate therefore runs on the timer thread.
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
   * Sends the corresponding success or error response to the session request delegate.
   */
  public void onProcessed() {
    if (returnSession != null) {
      getSessionRequestDelegate().sessionRequestDidRetrievePaymentSession(returnSession,
                                                                          restorablePayment);
    } else {
      // With no session and no preset error, the request fails with UnknownError. That value is
      // also stored in the field, so copies made afterwards fail the same way.
      if (error == null) {
        error = IGPaymentSessionCreator.SessionCreationError.UnknownError;
      }
      getSessionRequestDelegate()
          .sessionRequestDidFailRetrievingSessionWithError(new IGError<>(error));
    }
  }

  public IGPaymentSession getReturnSession() {
    return returnSession;
  }

  public void setReturnSession(IGPaymentSession returnSession) {
    this.returnSession = returnSession;
  }

  public IGRestorablePayment getRestorablePayment() {
    return restorablePayment;
  }

  public void setRestorablePayment(IGRestorablePayment restorablePayment) {
    this.restorablePayment = restorablePayment;
  }

  public IGPaymentSessionCreator.SessionCreationError getError() {
    return error;
  }

  public void setError(IGPaymentSessionCreator.SessionCreationError error) {
    this.error = error;
  }
}
