/*
 * Callback that EventPublisher invokes with each raised event's arguments.
 */
package com.yh.dunno.events;

public interface IEventHandler<TEventArgs> {
    public void onEvent(TEventArgs eventArgs);
}
