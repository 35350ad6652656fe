// Stand-in for com.atlassian.streams.api.common.Option: a value that may be absent.
package com.atlassian.streams.api.common;

import java.util.NoSuchElementException;

/**
 * The library's Option also offers combinators such as map and flatMap, which this stub lacks.
 */
public final class Option<T> {
    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> none(Class<T> type) {
        return none();
    }

    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public T getOrElse(T other) {
        return value != null ? value : other;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Option && java.util.Objects.equals(value, ((Option<?>) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
