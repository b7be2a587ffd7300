/*
 * Calls every registered handler in the order added, passing the same arguments.
 */
package com.yh.dunno.events;

public class EventPublisher<TEventArgs> extends Event<TEventArgs> {
    public void raiseEvent(TEventArgs eventArgs) {
        for (IEventHandler<TEventArgs> listener : listeners) {
            listener.onEvent(eventArgs);
        }
    }
}
