// Stand-in for com.atlassian.scheduler.config.Schedule: when a job runs (here: a fixed interval from a first run time).
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {
    private final long intervalInMillis;
    private final Date firstRunTime;

    private Schedule(long intervalInMillis, Date firstRunTime) {
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }

    /** An interval of 0 runs the job once. A null first run time means now. */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("intervalInMillis must not be negative");
        }
        return new Schedule(intervalInMillis, firstRunTime);
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }

    @Override
    public String toString() {
        return "interval " + intervalInMillis + " ms from " + firstRunTime;
    }
}
