package com.galdatix.jira.git.jobs;

/**
 * <p>Registers, unregisters and schedules the background jobs.</p>
 */
public interface JobScheduler {
    /**
     * 300,000 ms.
     */
    public static final long DEFAULT_RUN_INTERVAL = 1000 * 60 * 5; //5 minutes

    public void registerJobs();

    public void unregisterJobs();

    public void scheduleJobs();
}
