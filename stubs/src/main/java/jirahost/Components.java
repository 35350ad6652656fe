// Stand-in for Jira's plugin container: creates the host's stand-ins and the add-on's components by constructor injection.
package jirahost;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per type. An interface or abstract type is served by the add-on's component that the
 * descriptor names for it, else by the host's stand-in {@code Stub<Name>} beside it; a concrete type is
 * created itself, through its public (else declared) constructor with the most parameters.
 */
public class Components {

    private final Map<Class<?>, Class<?>> implementations = new HashMap<>();
    private final Map<Class<?>, Object> instances = new LinkedHashMap<>();
    private final List<Class<?>> creating = new ArrayList<>();

    public void bind(Class<?> type, Class<?> implementation) {
        implementations.put(type, implementation);
    }

    public <T> void put(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    public List<Object> all() {
        return new ArrayList<>(new java.util.LinkedHashSet<>(instances.values()));
    }

    public synchronized <T> T get(Class<T> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            Class<?> implementation = implementationOf(type);
            instance = instances.get(implementation);
            if (instance == null) {
                instance = create(implementation);
                instances.put(implementation, instance);
            }
            instances.put(type, instance);
        }
        return type.cast(instance);
    }

    /** A new object of a concrete type, its constructor's parameters taken from the components (actions, panels). */
    public synchronized <T> T create(Class<T> type) {
        if (creating.contains(type)) {
            throw new IllegalStateException("cyclic dependency: " + creating + " -> " + type.getName());
        }
        creating.add(type);
        try {
            // like Spring's autowiring: the greediest constructor whose parameters are all components
            Constructor<?> constructor = null;
            Constructor<?>[] candidates = type.getConstructors().length > 0 ? type.getConstructors() : type.getDeclaredConstructors();
            for (Constructor<?> candidate : candidates) {
                boolean injectable = true;
                for (Class<?> parameterType : candidate.getParameterTypes()) {
                    injectable &= !parameterType.isPrimitive() && !parameterType.getName().startsWith("java.");
                }
                if (injectable && (constructor == null || candidate.getParameterCount() > constructor.getParameterCount())) {
                    constructor = candidate;
                }
            }
            if (constructor == null) {
                throw new IllegalStateException("no constructor: " + type.getName());
            }
            constructor.setAccessible(true);
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] arguments = new Object[parameterTypes.length];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = get(parameterTypes[i]);
            }
            return type.cast(constructor.newInstance(arguments));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't create " + type.getName(), e.getCause() != null ? e.getCause() : e);
        } finally {
            creating.remove(type);
        }
    }

    private Class<?> implementationOf(Class<?> type) {
        Class<?> implementation = implementations.get(type);
        if (implementation != null) {
            return implementation;
        }
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            // Any concrete class is built on demand here even if no module declares it, whereas
            // Spring injects only declared or imported beans and fails otherwise.
            return type;
        }
        String name = type.getName();
        String stub = name.substring(0, name.lastIndexOf('.') + 1) + "Stub" + type.getSimpleName();
        try {
            return Class.forName(stub, true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("nothing provides " + name);
        }
    }
}
