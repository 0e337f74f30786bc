/*
 * Runs payments one at a time in arrival order. addObject enqueues a payment that is not already
 * queued, and schedule makes the head of the list the current payment when none is running, then
 * asks the delegate to start it. The caller must call finishExecutingObject when that payment
 * completes; this removes it and starts the next one. The current payment stays in the list until
 * it is finished, so adding it again is ignored.
 */
package com.soldelin.androidpayment;

import java.util.ArrayList;
import java.util.List;

public class IGPaymentAbstractQueue {

    private static final String TAG = IGPaymentAbstractQueue.class.getSimpleName();

    public interface IGPaymentAbstractQueueDelegate {
        void abstractQueueWantsToStartExecutionOfScheduledObject(IGPayment igPayment);
    }

    /**
     * Pending payments in arrival order; the head is also the current one while it runs.
     */
    private List<IGPayment> scheduledObjects = new ArrayList<IGPayment>();
    private IGPayment currentExecutingObject;
    private IGPaymentAbstractQueueDelegate queueDelegate;

    public IGPaymentAbstractQueue(IGPaymentAbstractQueueDelegate delegate){

        this.queueDelegate = delegate;
    }

    public void addObject(IGPayment igPayment){

        PaymentLog.v(TAG, "add payment object to queue with data %s", igPayment);

        // contains relies on equals, which IGPayment does not override, so only the very same
        // instance counts as a duplicate.
        if (!isObjectScheduled(igPayment)) {
            scheduledObjects.add(igPayment);
            schedule();
        }
    }

    public void schedule() {

        PaymentLog.v(TAG, "schedule()");

        // Example: with A running, adding B only queues it; finishing A makes B current and starts
        // it.
        if (currentExecutingObject == null && scheduledObjects.size() > 0) {
            currentExecutingObject = scheduledObjects.get(0);
            scheduleNext();
        } else {
            PaymentLog.v(TAG, "currentExecutingObject != null");
        }
    }

    public void scheduleNext() {

        PaymentLog.v(TAG, "startExecuting() / schedule next");

        if (currentExecutingObject == null) {
            PaymentLog.v(TAG, "currentExecutingObject == null");
        } else {
            startExecutingObject(currentExecutingObject);
        }
    }

    public void startExecutingObject(IGPayment igPayment){
        PaymentLog.v(TAG, "startExecuting %s", igPayment);
        // The delegate is called synchronously, so it may call finishExecutingObject before this
        // returns, which starts the next payment.
        queueDelegate.abstractQueueWantsToStartExecutionOfScheduledObject(igPayment);
    }

    public void finishExecutingObject(){
        PaymentLog.v(TAG, "finish executing object %s", currentExecutingObject);
        // Removing current before clearing it and calling schedule is what lets the next head
        // start.
        scheduledObjects.remove(currentExecutingObject);
        currentExecutingObject = null;
        schedule();
    }

    public boolean isObjectScheduled(IGPayment igPayment) {
        return scheduledObjects.contains(igPayment);
    }

    public IGPayment getCurrentExecutingObject() {
        return currentExecutingObject;
    }
}
