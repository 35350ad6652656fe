// Stand-in for Jira's ServiceOutcome: the value a service call returned.
package com.atlassian.jira.bc;

public interface ServiceOutcome<T> {
    T getReturnedValue();
}
