package com.jalravia.enduro;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are stored as plain Objects. Each EventCallback must cast the listener it receives.
 */
class EventDispatcher {

    // Create the list:
    private List<Object> listenerList = new ArrayList<Object>();

    // This methods allows classes to register for MyEvents:
    public void add(Object myEventListener) { listenerList.add(myEventListener); }

    // This methods allows classes to unregister for MyEvents:
    public void remove(Object myEventListener) { listenerList.remove(myEventListener); }

    // This dispatches the events to all listeners:
    public void fireEvent(EventCallback callback) {

        // Loop through the listeners and send the event to all registered listeners:
        List<Object> copy = new ArrayList<>(listenerList);
        // Iterating a snapshot lets listeners add or remove themselves during dispatch without
        // ConcurrentModificationException. A listener added mid-dispatch gets only later events.
        for(Object listener : copy) { callback.fireEvent(listener); }

    }

    public interface EventCallback {

        void fireEvent(Object listener);

    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Object> getListenerList() {
        return listenerList;
    }
}
