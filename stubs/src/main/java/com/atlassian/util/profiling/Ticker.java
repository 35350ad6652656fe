// Stand-in for com.atlassian.util.profiling.Ticker: a running timer that is closed when the timed work ends (called by ActiveObjects).
package com.atlassian.util.profiling;

public interface Ticker extends AutoCloseable {
    @Override
    void close();
}
