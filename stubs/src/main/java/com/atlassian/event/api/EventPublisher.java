// Stand-in for com.atlassian.event.api.EventPublisher: delivers events to registered listeners.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
