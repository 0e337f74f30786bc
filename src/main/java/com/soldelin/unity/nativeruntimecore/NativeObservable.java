package com.soldelin.unity.nativeruntimecore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({"unchecked", "WeakerAccess"})
public class NativeObservable {

    /**
     * Saves the observers
     */
    private ConcurrentHashMap<Integer, List<NativeObserver>> observers = new ConcurrentHashMap<>();

    /**
     * Saves the filters for observers
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<NativeObserver, List<NativeObserverFilter>>> filters = new ConcurrentHashMap<>();

    /**
     * Adds an observer to the list
     *
     * @param nativeObserver The object, that implements the observer interface
     * @param event An event identifier for the added observer.
     */
    public synchronized void addTarget(NativeObserver nativeObserver, Integer event) {

        // The list is read, changed and put back. If none existed, the put stores the new list.
        List<NativeObserver> definedObservers = observers.get(event);

        if (definedObservers == null) {
            definedObservers = new CopyOnWriteArrayList<NativeObserver>();
        }
        // If this observer already registered, dont register again
        if (!definedObservers.contains(nativeObserver)) {
            definedObservers.add(nativeObserver);
        }
        observers.put(event, definedObservers);
    }

    /**
     * Removes a observer from an event, if its been added an registered before
     *
     * @param observer The object, that implements the observer interface
     * @param event The event identifier the observer was registered for
     */
    public synchronized void removeTarget(NativeObserver observer, Integer event) {

        // Removing from an unknown event, or removing an observer that was not added, does
        // nothing.
        List<NativeObserver> definedObservers = observers.get(event);

        if (definedObservers != null) {
            definedObservers.remove(observer);
            // Empty lists are removed from the map, so fireEvent only walks events that have
            // observers.
            if (definedObservers.size() > 0) {
                observers.put(event, definedObservers);
            } else {
                observers.remove(event);
            }
        }
    }

    /**
     * Adds a observer filter for a single event and targeted observer.
     * @param observer The target observer
     * @param event The event, that identifies the observer
     * @param filter A provided observer filter implements by overriding isValid(Object) method.
     */
    public void addFilter(NativeObserver observer, Integer event, NativeObserverFilter filter) {
        // Filters are kept by event and then by observer, apart from targets. Removing a target
        // leaves its filters in place.
        ConcurrentHashMap<NativeObserver, List<NativeObserverFilter>> observerHashMap = filters.get(event);
        if (observerHashMap == null) {
            observerHashMap = new ConcurrentHashMap<>();
            filters.put(event, observerHashMap);
        }

        List<NativeObserverFilter> observerFilterList = observerHashMap.get(observer);

        if (observerFilterList == null) {
            observerFilterList = new ArrayList<NativeObserverFilter>();
            observerHashMap.put(observer, observerFilterList);
        }

        // There is no duplicate check, so the same filter can be added more than once.
        // removeFilter takes out one copy per call.
        observerFilterList.add(filter);
    }

    /**
     * Removes a observer filter for a single event and targeted observer.
     * @param observer The target observer
     * @param event The event, that identifies the observer
     * @param filter The filter implementation
     */
    public void removeFilter(NativeObserver observer, Integer event, NativeObserverFilter filter) {

        ConcurrentHashMap<NativeObserver, List<NativeObserverFilter>> observerHashMap = filters.get(event);
        if (observerHashMap != null) {
            List<NativeObserverFilter> observerFilterList = observerHashMap.get(observer);
            if (observerFilterList!= null) {
                // Empty filter lists and maps are kept. An observer with an empty list fires as if
                // it had no filters.
                observerFilterList.remove(filter);
            }
        }


    }

    /**
     * Informs the observers about the event and pass no data with it
     *
     * @param event Is the identifier for the registered observers
     */
    public void fireEvent(int event) {
        // Observers and their filters get null as the data.
        fireEvent(event, null);
    }

    /**
     * Informs the observers about the event and passes data with it
     *
     * @param firedevent Is the identifier for the registered observers
     * @param data The data passed to the observers
     */
    public void fireEvent(int firedevent, Object data) {
        for (Integer event: observers.keySet()) {
            // The Integer key is unboxed, so this compares numbers and not object identity.
            if (event == firedevent) {
                // This local hides the field, so the field is read through this.
                List<NativeObserver> observers = this.observers.get(event);
                // Inform all observers
                fireEventToAllTargets(firedevent, observers, data);
            }
        }
    }

    private void fireEventToAllTargets(int registeredEvent, List<NativeObserver> listObserver, Object dataParams) {
        // The list copies itself on each change, so this loop walks the observers as they were
        // when it began, even when targets for the event are added or removed meanwhile.
        for (NativeObserver iobserver : listObserver) {
            // Does this observer has any filter?
            if (shouldFireEvent(iobserver, registeredEvent, dataParams)) {
                iobserver.fireEvent(registeredEvent, dataParams);
            }
        }
    }

    // All filters must accept the data. The first one that rejects it stops the check, and an
    // observer with no filters always gets the event.
    public boolean shouldFireEvent(NativeObserver observer, int event, Object params) {
        boolean returnValue = true;
        ConcurrentHashMap<NativeObserver, List<NativeObserverFilter>> observerHashMap = filters.get(event);
        if (observerHashMap != null) {
            List<NativeObserverFilter> observerFilterList = observerHashMap.get(observer);
            if (observerFilterList != null) {
                // Fire the filter
                for (NativeObserverFilter filter : observerFilterList) {
                    if (!filter.isValid(params)) {
                        returnValue = false;
                        break;
                    }
                }
            }
        }
        return returnValue;
    }
}
