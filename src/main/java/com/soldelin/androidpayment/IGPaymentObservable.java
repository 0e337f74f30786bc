/*
 * Event dispatcher that maps each event key to a list of observers and, separately, each event and
 * observer pair to a list of filters. fireEvent finds the registered key identical to the one
 * fired, walks its observers in order and calls each one whose filters all accept the payload.
 * Targets and filters are registered independently, so a filter can be added for an observer
 * before or after the observer itself.
 */
package com.soldelin.androidpayment;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IGPaymentObservable<T, X> {

    private final String TAG = IGPaymentObservable.class.getSimpleName();
    /**
     * Keyed by event; each list holds a given observer at most once because addTarget checks
     * contains first.
     */
    private ConcurrentHashMap<T, List<IGPaymentObserver>> observers;
    /**
     * Event, then observer, to filters; an observer with no entry here receives every payload.
     */
    private ConcurrentHashMap<T, ConcurrentHashMap<IGPaymentObserver, List<IGPaymentObserverFilter>>> filters;

    public interface IGPaymentObserver<T, X> {
        void fireEvent(T event, X obj);
    }

    public IGPaymentObservable() {
        this.observers = new ConcurrentHashMap<T, List<IGPaymentObserver>>();
        this.filters = new ConcurrentHashMap<>();
    }

    /**
     * Duplicates are detected with equals, so adding the same target twice for an event leaves one
     * entry; the put stores a newly created list and just rewrites the mapping for an existing
     * one.
     */
    public void addTarget(IGPaymentObserver target, T event) {
        PaymentLog.v(TAG, "adding target for event with class %s", event.getClass().getSimpleName());

        List<IGPaymentObserver> targets = observers.get(event);
        if (targets == null) {
            targets = new CopyOnWriteArrayList<IGPaymentObserver>();
        }

        if (!targets.contains(target)) {
            targets.add(target);
        }

        this.observers.put(event, targets);
    }

    /**
     * The event key is dropped when its last target goes, but filters registered for the target
     * stay and apply again if it is added back.
     */
    public void removeTarget(IGPaymentObserver target, T event) {
        PaymentLog.v(TAG, "removing target for event with class %s", event.getClass().getSimpleName());

        List<IGPaymentObserver> targets = this.observers.get(event);
        if (targets != null) {
            targets.remove(target);
            if (targets.size() > 0) {
                this.observers.put(event, targets);
            } else {
                this.observers.remove(event);
            }
        }
    }

    /**
     * Filters accumulate; adding the same filter twice stores it twice.
     */
    public void addFilter(IGPaymentObserver target, T event, IGPaymentObserverFilter filter) {
        PaymentLog.v(TAG, "add filter for event with class %s", event.getClass().getSimpleName());

        ConcurrentHashMap<IGPaymentObserver, List<IGPaymentObserverFilter>> filterHashMap = filters.get(event);

        if (filterHashMap == null) {
            filterHashMap = new ConcurrentHashMap<>();
            filters.put(event, filterHashMap);
        }

        List<IGPaymentObserverFilter> filterList = filterHashMap.get(target);

        if (filterList == null) {
            filterList = new ArrayList<IGPaymentObserverFilter>();
            filterHashMap.put(target, filterList);
        }

        filterList.add(filter);
    }

    /**
     * Removes one occurrence; an empty list left behind lets every payload through.
     */
    public void removeFilter(IGPaymentObserver target, T event, IGPaymentObserverFilter filter) {
        PaymentLog.v(TAG, "remove filter for event with class %s", event.getClass().getSimpleName());

        ConcurrentHashMap<IGPaymentObserver, List<IGPaymentObserverFilter>> filterHashMap = filters.get(event);

        if (filterHashMap == null) {
            return;
        }

        List<IGPaymentObserverFilter> filterList = filterHashMap.get(target);

        if (filterList == null) {
            return;
        }

        filterList.remove(filter);
    }

    /**
     * Filters then receive null as the payload.
     */
    public void fireEvent(T event) {
        this.fireEvent(event, null);
    }

    public void fireEvent(T event, X obj) {
        PaymentLog.v(TAG, "fire event of type %s with value %s", event.getClass().getSimpleName(), event);

        // keySet() called through AbstractMap so the plain Set signature is used
        Iterator<T> it = ((AbstractMap<T, List<IGPaymentObserver>>) this.observers).keySet().iterator();
        while (it.hasNext()) {
            T paymentEvent = it.next();
            // Keys are matched by reference, not equals, so an event object equal to a registered
            // one but not the same instance reaches no observers.
            if (paymentEvent == event) {
                List<IGPaymentObserver> targets = observers.get(paymentEvent);
                fireEventToAllTargets(event, targets, obj);
            }
        }
    }

    /**
     * Observers are called in the order they were added. The iteration runs over the list as it
     * was when the event fired, so targets added or removed meanwhile take effect on the next one.
     */
    private void fireEventToAllTargets(T event, List<IGPaymentObserver> targets, X obj) {
        PaymentLog.v(TAG, "fire event to all targets for type %s with value %s", event.getClass().getSimpleName(), event);

        Iterator<IGPaymentObserver> it = targets.iterator();
        while (it.hasNext()) {
            IGPaymentObserver target = it.next();
            if (shouldFireEvent(target, event, obj)) {
                target.fireEvent(event, obj);
            }
        }
    }

    /**
     * Every filter must accept the payload, checked in the order added, and the first rejection
     * stops the check: with filters A then B and A rejecting, B is never called and the target is
     * skipped.
     */
    public boolean shouldFireEvent(IGPaymentObserver target, T event, X obj) {
        ConcurrentHashMap<IGPaymentObserver, List<IGPaymentObserverFilter>> filterHashMap = filters.get(event);

        if (filterHashMap == null) {
            return true;
        }

        List<IGPaymentObserverFilter> filterList = filterHashMap.get(target);

        if (filterList == null) {
            return true;
        }

        for (IGPaymentObserverFilter filter : filterList) {
            if (!filter.isValid(obj)) {
                return false;
            }
        }

        return true;
    }
}
