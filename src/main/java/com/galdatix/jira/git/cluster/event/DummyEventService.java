/*
 * Event service for a non-clustered instance: fired events are discarded and registering
 * dispatchers does nothing.
 */
package com.galdatix.jira.git.cluster.event;

import java.util.List;

public class DummyEventService implements EventService {

    @Override
    public void fireEvent(List<Event> events) {

    }

    @Override
    public void fireEvent(Event event) {

    }

    @Override
    public void unregisterDispatchers() {

    }

    @Override
    public void registerDispatchers(Dispatcher... dispatchers) {

    }
}
