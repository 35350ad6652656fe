/*
 * A handler for events of the single type that getEventType reports.
 */
package com.galdatix.jira.git.cluster.event;

public interface Dispatcher{

    void handleEvent(Event event);
    
    Event.Type getEventType();
}
