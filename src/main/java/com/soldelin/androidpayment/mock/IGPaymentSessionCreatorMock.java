/*
 * Simulates payment session creation. A configured instance acts as a template: createCopyWith
 * builds a creator for the given config, payment and delegate, and carries over the template's
 * preset session and error. requestSession answers that delegate asynchronously. After a 3 ms
 * delay on a timer thread, onProcessed reports the preset session if one is set, and otherwise an
 * error name, so the two setters alone decide the outcome.
 */
package com.soldelin.androidpayment.mock;

import com.soldelin.androidpayment.IGPayment;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGPaymentSessionCreator;

import java.util.Timer;
import java.util.TimerTask;

public class IGPaymentSessionCreatorMock extends IGPaymentSessionCreator {
  /**
   * The session to be returned.
   */
  private IGPaymentSession returnSession;
  /**
   * Error to be reported.
   */
  private SessionCreationError sessionCreationError;

  public IGPaymentSessionCreatorMock(IGPaymentConfig paymentConfig,
                                     IGPayment payment,
                                     IGPaymentSessionCreatorDelegate delegate) {
    super(paymentConfig, payment, delegate);
  }

  public IGPaymentSessionCreatorMock(IGPaymentConfig paymentConfig,
                                     IGPaymentSessionCreatorDelegate delegate) {
    this(paymentConfig, null, delegate);
  }

  public IGPaymentSessionCreatorMock() {
  }

  @Override
  public IGPaymentSessionCreatorMock createCopyWith(IGPaymentConfig config,
                                                        IGPayment payment,
                                                        IGPaymentSessionCreatorDelegate delegate) {
    IGPaymentSessionCreatorMock sessionCreatorMock = new IGPaymentSessionCreatorMock(config,
                                                                                     payment,
                                                                                     delegate);
    sessionCreatorMock.setSessionCreationError(sessionCreationError);
    sessionCreatorMock.setReturnSession(returnSession);
    return sessionCreatorMock;
  }

  @Override
  public void requestSession() {
    // Each request starts its own timer thread. The task cancels the timer when it runs, so the
    // thread ends after the single callback, and the delegate is called on that thread rather than
    // the caller's.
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
   * Sends the corresponding success or error response to the session creator delegate.
   */
  public void onProcessed() {
    if (getReturnSession() != null) {
      super.getSessionCreatorDelegate().sessionCreatorDidCreatePaymentSession(getReturnSession());
    } else {
      // With no session and no preset error, the request fails as UnknownError. The field itself
      // is overwritten, so later calls and copies of this instance also see UnknownError.
      if (sessionCreationError == null) {
        sessionCreationError = SessionCreationError.UnknownError;
      }
      // The delegate receives the enum constant's name, such as "UnknownError", not the enum
      // value.
      super.getSessionCreatorDelegate()
          .sessionCreatorDidFailCreatingSessionWithError(sessionCreationError.name());
    }
  }

  public IGPaymentSession getReturnSession() {
    return returnSession;
  }

  public void setReturnSession(IGPaymentSession returnSession) {
    this.returnSession = returnSession;
  }

  public SessionCreationError getSessionCreationError() {
    return sessionCreationError;
  }

  public void setSessionCreationError(SessionCreationError sessionCreationError) {
    this.sessionCreationError = sessionCreationError;
  }
}
