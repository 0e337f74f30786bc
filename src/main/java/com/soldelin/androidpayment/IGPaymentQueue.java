/*
 * Runs payments one at a time through an IGPaymentAbstractQueue, which calls back when a queued
 * payment's turn comes. A new payment first gets a session from a session creator. It then waits
 * at IGPaymentEventTracked until the caller calls continuePayment. A restorable payment fetches
 * its existing session and is purchased at once. After IGPaymentEventPurchased the caller calls
 * finishPayment, which leads to IGPaymentEventFinished and frees the queue. Every callback works
 * on the queue's current executing object and on executingTransaction, so both must belong to the
 * same payment.
 */
package com.soldelin.androidpayment;

import java.util.ArrayList;
import java.util.List;

public class IGPaymentQueue implements IGPaymentAbstractQueue.IGPaymentAbstractQueueDelegate, IGPaymentSessionCreator.IGPaymentSessionCreatorDelegate, IGPurchaseTransaction.IGPurchaseTransactionDelegate, IGRestorePaymentsExecutor.IGRestorePaymentsExecutorDelegate, IGPaymentSessionRequest.IGSessionRequestDelegate {
    private static final String TAG = IGPaymentQueue.class.getSimpleName();

    /**
     * Restorable payments reported by the restore executor. requestPendingPayments replaces the
     * list each time, so a list taken earlier from getPendingPayments no longer sees later
     * results.
     */
    private List<IGRestorablePayment> pendingPayments;

    /**
     * The transaction last built by continuePayment or by a retrieved restore session.
     * finishPayment and the user-cancel path read it, so it must belong to the current executing
     * payment.
     */
    private IGPurchaseTransaction executingTransaction;
    private IGPaymentActorBuilder paymentActorBuilder;
    private IGPaymentObservable<IGPaymentEvent, IGPayment> paymentObservables;
    private IGPaymentAbstractQueue paymentQueue;

    /**
     * Codes stored in the IGError that is set on a failed payment, next to the underlying reason.
     */
    public enum IGPaymentQueueError {
        IGPaymentQueuePaymentUnknownError,
        IGPaymentQueuePaymentSessionRequestFailed,
        IGPaymentQueuePaymentSessionCreationError
    }

    /**
     * Observers subscribe per event. Tracked means the payment now has a session, which
     * continuePayment requires.
     */
    public enum IGPaymentEvent {
       IGPaymentEventFailed,
        IGPaymentEventPurchased,
        IGPaymentEventFinished,
        IGPaymentQueuePendingPaymentsFound,
        IGPaymentEventTracked
    }

    public IGPaymentQueue(IGPaymentActorBuilder builder) {
        this.paymentActorBuilder = builder;
        pendingPayments = new ArrayList<IGRestorablePayment>();
        paymentObservables = new IGPaymentObservable<IGPaymentEvent, IGPayment>();
        // The queue keeps this object as its delegate and calls
        // abstractQueueWantsToStartExecutionOfScheduledObject when a payment should start.
        paymentQueue = new IGPaymentAbstractQueue(this);
        PaymentLog.v(TAG, "created payment queue");
    }

    public void addPayment(IGPayment payment) {
        PaymentLog.v(TAG, "adding payment %s", payment);
        // Validation runs before anything is queued. Whatever it throws propagates, and the
        // payment is neither removed from the pending list nor queued.
        payment.validatePayment();

        // Taking a restorable payment out of the pending list when it is queued keeps it from
        // showing there and in the queue at once. The lookup uses equals, not identity.
        if(getPendingPayments().contains(payment)) {
            getPendingPayments().remove(payment);
        }
        paymentQueue.addObject(payment);
    }

    public void continuePayment(IGPayment payment) {
        PaymentLog.v(TAG, "continue payment %s", payment);
        IGPayment currentPayment = paymentQueue.getCurrentExecutingObject();
        // Compared by identity, so an equal but different instance is rejected.
        if(payment != currentPayment) {
            throw new IllegalArgumentException("The payment provided is not the current executing one");
        }
        // The session is set only in sessionCreatorDidCreatePaymentSession, so calling before
        // Tracked fires ends here.
        if(payment.getPaymentSession() == null) {
            throw new IllegalArgumentException("The payment provided does not contain a paymentSession. Wait until IGPaymentEventTracked has been fired.");
        }
        // The resume point for new payments. Restorable payments never pass through here, because
        // they are purchased directly once their session is retrieved.
        executingTransaction = paymentActorBuilder.buildPurchaseTransaction(this, currentPayment.getPaymentSession());
        executingTransaction.purchase();
    }

    public void addTarget(IGPaymentObservable.IGPaymentObserver target, IGPaymentEvent event) {
        PaymentLog.v(TAG, "add target");
        paymentObservables.addTarget(target, event);
    }

    public void removeTarget(IGPaymentObservable.IGPaymentObserver target, IGPaymentEvent event) {
        PaymentLog.v(TAG, "remove target");
        paymentObservables.removeTarget(target, event);
    }

    protected void fireEvent(IGPaymentEvent event) {
        PaymentLog.v(TAG, "fire event with null parameter");
        paymentObservables.fireEvent(event, null);
    }

    protected void fireEvent(IGPaymentEvent event, IGPayment parameter) {
        PaymentLog.v(TAG, "firing event with payment as parameter %s", parameter);
        paymentObservables.fireEvent(event, parameter);
    }

    public void requestPendingPayments() {
        PaymentLog.v(TAG, "request pending payments");
        // Cleared before fetching, because restorePaymentsExecutorWantsToAddPayment appends to
        // this list.
        pendingPayments = new ArrayList<IGRestorablePayment>();
        IGRestorePaymentsExecutor restorePaymentsExecutor = paymentActorBuilder.buildRestorePaymentsExecutor();
        restorePaymentsExecutor.setRestorePaymentsExecutorDelegate(this);
        restorePaymentsExecutor.fetchPendingTransactions();
    }

    // IGPaymentAbstractQueue

    /**
     * Start executing a payment
     */
    @Override
    public void abstractQueueWantsToStartExecutionOfScheduledObject(IGPayment obj) {
        PaymentLog.v(TAG, "abstractQueueWantsToStartExecutionOfScheduledObject()");
        // Restorable payments already own a server session and only need it fetched. Any other
        // payment needs a new session created.
        if (obj instanceof IGRestorablePayment) {
            IGRestorablePayment payment = (IGRestorablePayment) obj;
            restoreTransactionWithRestoreablePayment(payment);
        } else {
            createNewTransactionWithPayment(obj);
        }
    }

    // payment creation, restore and purchase

    private void createNewTransactionWithPayment(IGPayment payment) {
        PaymentLog.v(TAG, "createNewTransactionWithPayment %s", payment);
        IGPaymentSessionCreator paymentSessionCreator = paymentActorBuilder.buildPaymentSessionCreator(this, payment);
        paymentSessionCreator.requestSession();
    }

    private void restoreTransactionWithRestoreablePayment(IGRestorablePayment restorablePayment) {
        PaymentLog.v(TAG, "restore transaction with restorable payment %s", restorablePayment);
        IGPaymentSessionRequest sessionRequest = paymentActorBuilder.buildPaymentSessionRequest(this, restorablePayment);
        sessionRequest.requestSession();
    }

    @Override
    public void sessionCreatorDidCreatePaymentSession(IGPaymentSession paymentSession) {
        PaymentLog.v(TAG, "session creator did create payment session %s", paymentSession);
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        // The session is attached and Tracked fired, but nothing is purchased and the queue is not
        // advanced. The payment stays current until the caller calls continuePayment.
        payment.setPaymentSession(paymentSession);
        fireEvent(IGPaymentEvent.IGPaymentEventTracked, payment);
    }

    @Override
    public void sessionCreatorDidFailCreatingSessionWithError(String error) {
        PaymentLog.e(TAG, "session creator did fail creating session %s", error);
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        IGError<String, Object> reason = new IGError<String, Object>(error);
        // The raw error string is wrapped as the reason under the SessionCreationError code, so
        // observers can tell this failure from a purchase failure.
        IGError<IGPaymentQueueError, String> errorObj = new IGError<IGPaymentQueueError, String>(IGPaymentQueueError.IGPaymentQueuePaymentSessionCreationError, reason);
        payment.setError(errorObj);
        notifyError(error, payment);
        // Called after the Failed event, so observers still see this payment as current while
        // handling it, and then the next queued payment can start.
        paymentQueue.finishExecutingObject();
    }

    @Override
    public void sessionRequestDidRetrievePaymentSession(IGPaymentSession paymentSession, IGRestorablePayment restorablePayment) {
        PaymentLog.v(TAG, "session request did retrieve payment session %s with restorable payment %s", paymentSession, restorablePayment);
        restorablePayment.setPaymentSession(paymentSession);
        // Receipt and signature from the stored purchase are copied onto the session before the
        // transaction is built from it.
        paymentSession.setReceiptAndSignature(restorablePayment.getReceiptAsJSON(), restorablePayment.getSignature());
        executingTransaction = paymentActorBuilder.buildPurchaseTransaction(this, paymentSession);
        executingTransaction.purchase();
    }

    @Override
    public void sessionRequestDidFailRetrievingSessionWithError(IGError<IGPaymentSessionCreator.SessionCreationError, String> error) {
        // Defaults keep the log line readable when the error, its code or its reason is null.
        // Example: a null error logs "no error code" and "no error reason".
        String errorCode = "no error code", errorReason="no error reason";
        if(error != null && error.getErrorCode() != null) {
            errorCode = error.getErrorCode().toString();
        }
        if(error != null && error.getFailureReason() != null) {
            errorReason = error.getFailureReason().toString();
        }
        PaymentLog.e(TAG, "session request did fail retrieving session with errorcode %s and error reason %s", errorCode, errorReason);
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        IGError<IGPaymentQueueError, IGError> requestFailedError = new IGError<IGPaymentQueueError, IGError>(IGPaymentQueueError.IGPaymentQueuePaymentSessionRequestFailed, error);
        payment.setError(requestFailedError);
        // This method only fires Failed; it does not call finishExecutingObject.
        fireEvent(IGPaymentEvent.IGPaymentEventFailed, payment);
    }

    @Override
    public void purchaseTransactionDidValidate(IGPurchaseTransaction transaction) {
        PaymentLog.v(TAG, "purchase transaction did validate");
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        // Validation does not finish the payment. The caller is expected to respond to Purchased
        // with finishPayment.
        fireEvent(IGPaymentEvent.IGPaymentEventPurchased, payment);
    }

    @Override
    public void purchaseTransactionDidFinish(IGPurchaseTransaction purchaseTransaction) {
        PaymentLog.v(TAG, "purchase transaction did finish");
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        PaymentLog.v(TAG, "submitting current executing object from queue with informations %s", payment);
        // Finished fires before the queue advances, so observers still find this payment as the
        // current executing object.
        fireEvent(IGPaymentEvent.IGPaymentEventFinished, payment);
        paymentQueue.finishExecutingObject();
    }

    @Override
    public void purchaseTransactionDidFailWithError(IGError<IGPurchaseTransactionError, Object> error) {
        PaymentLog.e(TAG, "purchase transaction did fail with errorcode %s and error reason %s ", String.valueOf(error.getErrorCode()), String.valueOf(error.getFailureReason()));
        IGPayment payment = paymentQueue.getCurrentExecutingObject();
        // The queue may have no current payment. In that case the failure is only logged and no
        // event fires.
        if(payment != null) {
            payment.setError(error);
            fireEvent(IGPaymentEvent.IGPaymentEventFailed, payment);

            // cancel the session when the user cancelled the purchase
            if(error.getErrorCode() != null && error.getErrorCode() == IGPurchaseTransactionError.IGPurchaseTransactionErrorPurchaseFailed) {
                if(error.getFailureReason() != null && error.getFailureReason().getErrorCode() == IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled) {
                    IGPaymentSessionCancelRequest cancelRequest = paymentActorBuilder.buildPaymentSessionCancelRequestWith(executingTransaction.getPaymentSession());
                    cancelRequest.cancel();
                }
            }
        }
    }

    public void finishPayment(IGPayment payment) throws Exception {
        // Confirms by default.
        finishPayment(payment, true);
    }

    public void finishPayment(IGPayment payment, boolean confirm) throws Exception {
        PaymentLog.v(TAG, "finish payment %s; confirm %s", payment, String.valueOf(confirm));
        if(payment != paymentQueue.getCurrentExecutingObject()) {
            throw new Exception("Only the current payment can be finished");
        }

        // With confirm false, the transaction's confirm is skipped and the finish callback runs
        // directly, firing Finished and advancing the queue.
        if(confirm) {
            executingTransaction.confirm();
        } else {
            purchaseTransactionDidFinish(executingTransaction);
        }
    }

    public void cancelPayment(IGPayment payment) {
        PaymentLog.v(TAG, "cancel payment %s", payment);
        // For a restorable payment its receipt is confirmed, so the stored purchase is
        // acknowledged before it is dropped. Any payment is then removed from the pending list.
        if(payment instanceof IGRestorablePayment) {
            IGRestorablePayment restorablePayment = (IGRestorablePayment)payment;
            IGPurchaseConfirmator purchaseConfirmator = paymentActorBuilder.buildPurchaseConfirmator(restorablePayment.getReceiptAsJSON());
            purchaseConfirmator.confirm();
        }
        getPendingPayments().remove(payment);
    }

    // reporting

    @Override
    public void restorePaymentsExecutorDidFailWithError(String error) {
        PaymentLog.v(TAG, "restorePaymentsExecutorDidFailWithError: %s", error);
        fireEvent(IGPaymentEvent.IGPaymentQueuePendingPaymentsFound);
    }

    @Override
    public void restorePaymentsExecutorWantsToAddPayment(List<IGRestorablePayment> openPurchases) {
        PaymentLog.v(TAG, "restore payments executor wants to add payment");
        PaymentLog.v(TAG, "%s open purchases will be added to pending payments", String.valueOf(openPurchases.size()));
        // Appends, so several callbacks after one requestPendingPayments add up in the same list.
        pendingPayments.addAll(openPurchases);
        fireEvent(IGPaymentEvent.IGPaymentQueuePendingPaymentsFound);
    }

    private void notifyError(String underlyingError, IGPayment payment) {
        PaymentLog.e(TAG, "Error communicating with payment system: %s", underlyingError);
        fireEvent(IGPaymentEvent.IGPaymentEventFailed, payment);
    }

    /**
     * Returns the live list, which addPayment and cancelPayment change in place.
     */
    public List<IGRestorablePayment> getPendingPayments() {
        return pendingPayments;
    }
}
