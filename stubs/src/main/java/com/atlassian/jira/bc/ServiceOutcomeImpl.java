// Stand-in for Jira's ServiceOutcomeImpl: a service call's value and errors.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class ServiceOutcomeImpl<T> extends ServiceResultImpl implements ServiceOutcome<T> {
    private final T value;

    public ServiceOutcomeImpl(ErrorCollection errors, T value) {
        super(errors);
        this.value = value;
    }

    public static <T> ServiceOutcomeImpl<T> ok(T value) {
        return new ServiceOutcomeImpl<T>(new SimpleErrorCollection(), value);
    }

    public T getReturnedValue() {
        return value;
    }
}
