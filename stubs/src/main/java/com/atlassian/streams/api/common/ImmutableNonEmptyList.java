// Stand-in for com.atlassian.streams.api.common.ImmutableNonEmptyList: a list with at least one element.
package com.atlassian.streams.api.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ImmutableNonEmptyList<E> implements Iterable<E> {
    private final List<E> elements;

    private ImmutableNonEmptyList(List<E> elements) {
        this.elements = Collections.unmodifiableList(elements);
    }

    @SafeVarargs
    public static <E> ImmutableNonEmptyList<E> of(E head, E... tail) {
        List<E> list = new ArrayList<>();
        list.add(head);
        Collections.addAll(list, tail);
        return new ImmutableNonEmptyList<>(list);
    }

    public E getHead() {
        return elements.get(0);
    }

    public List<E> asList() {
        return elements;
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
