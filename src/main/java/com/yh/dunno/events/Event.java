/*
 * Keeps the handler list for one argument type; EventPublisher adds raising.
 */
package com.yh.dunno.events;

import java.util.ArrayList;

public class Event<TEventArgs> {
    ArrayList<IEventHandler<TEventArgs>> listeners = new ArrayList<IEventHandler<TEventArgs>>();

    public void addListener(IEventHandler<TEventArgs> eventHandler) {
        // Null handlers are skipped; adding one twice registers it twice, and remove drops one
        // copy.
        if (eventHandler != null)
            this.listeners.add(eventHandler);
    }

    public void removeListener(IEventHandler<TEventArgs> eventHandler) {
        if (eventHandler != null)
            this.listeners.remove(eventHandler);
    }
}
