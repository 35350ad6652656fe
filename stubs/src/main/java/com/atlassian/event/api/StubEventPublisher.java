// Stand-in for com.atlassian.event.api.EventPublisher: calls, in the publishing thread, each registered @EventListener method whose parameter type fits the event.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class StubEventPublisher implements EventPublisher {
    private static final Logger log = Logger.getLogger(StubEventPublisher.class);

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public StubEventPublisher() {
    }

    @Override
    public void publish(Object event) {
        if (event == null) {
            return;
        }
        for (Registration registration : registrations) {
            if (!registration.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                registration.method.invoke(registration.listener, event);
            } catch (InvocationTargetException e) {
                log.error("Listener " + registration.method + " failed on " + event.getClass().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                log.error("Cannot call listener " + registration.method, e);
            }
        }
    }

    @Override
    public void register(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        unregister(listener);
        List<Registration> found = new ArrayList<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1 && !method.isBridge()
                        && !overridden(found, method)) {
                    method.setAccessible(true);
                    found.add(new Registration(listener, method));
                }
            }
        }
        // A listener with no usable @EventListener method is accepted here and simply gets no
        // registrations, while atlassian-event's register throws IllegalArgumentException for it.
        registrations.addAll(found);
    }

    @Override
    public void unregister(Object listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    /** Host side: drops every listener. */
    public void unregisterAll() {
        registrations.clear();
    }

    private static boolean overridden(List<Registration> found, Method method) {
        for (Registration registration : found) {
            Method m = registration.method;
            if (m.getName().equals(method.getName()) && m.getParameterTypes()[0] == method.getParameterTypes()[0]) {
                return true;
            }
        }
        return false;
    }

    private static final class Registration {
        final Object listener;
        final Method method;

        Registration(Object listener, Method method) {
            this.listener = listener;
            this.method = method;
        }
    }
}
