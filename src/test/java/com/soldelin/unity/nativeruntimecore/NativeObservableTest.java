/*
 * Checks NativeObservable's routing. Observers register per event id, filters attach per observer
 * and id, and fireEvent delivers only when every filter the observer has for that id accepts the
 * data. Recorder logs each delivery as "event:data".
 */
package com.soldelin.unity.nativeruntimecore;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NativeObservableTest {

    private static class Recorder implements NativeObserver {
        final List<String> events = new ArrayList<>();

        @Override
        public void fireEvent(int event, Object data) {
            events.add(event + ":" + data);
        }
    }

    private static NativeObserverFilter accepting(final String wanted) {
        return new NativeObserverFilter() {
            @Override
            public <X> boolean isValid(X data) {
                // Null data never matches, since equals is called on wanted.
                return wanted.equals(data);
            }
        };
    }

    @Test
    public void anEventReachesOnlyTheObserversOfItsIdWhoseFiltersAllAccept() {
        NativeObservable observable = new NativeObservable();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder other = new Recorder();
        observable.addTarget(first, 1);
        // Adding the same observer twice still yields one delivery, as the single "1:gold" shows.
        observable.addTarget(first, 1);
        observable.addTarget(second, 1);
        observable.addTarget(other, 2);
        NativeObserverFilter silverOnly = accepting("silver");
        observable.addFilter(second, 1, accepting("gold"));
        // second now has a gold filter and a silver one. Gold data fails the silver filter, so
        // second gets nothing until that filter is removed.
        observable.addFilter(second, 1, silverOnly);

        observable.fireEvent(1, "gold");
        // No observer is registered for id 3, so this reaches no one.
        observable.fireEvent(3, "gold");

        assertEquals(List.of("1:gold"), first.events);
        assertEquals(List.of(), second.events);
        assertEquals(List.of(), other.events);

        observable.removeFilter(second, 1, silverOnly);
        observable.fireEvent(1, "gold");
        assertEquals(List.of("1:gold"), second.events);
    }

    @Test
    public void removingTheLastObserverOfAnIdStopsItsEvents() {
        NativeObservable observable = new NativeObservable();
        Recorder observer = new Recorder();
        observable.addTarget(observer, 5);
        observable.removeTarget(observer, 5);
        // Removing an observer that is already gone is harmless.
        observable.removeTarget(observer, 5);

        observable.fireEvent(5);

        assertEquals(List.of(), observer.events);
        observable.addTarget(observer, 5);
        observable.fireEvent(5);
        // fireEvent without data delivers null as the data.
        assertEquals(List.of("5:null"), observer.events);
    }
}
