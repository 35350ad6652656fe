/*
 * Sends events to other nodes and manages the dispatchers that handle events received from them.
 */
package com.galdatix.jira.git.cluster.event;

import java.util.List;

public interface EventService {

    void fireEvent(List<Event> events);

    void fireEvent(Event event);

    void unregisterDispatchers();

    void registerDispatchers(Dispatcher... dispatchers);
}
