/*
 * Handles CONFIGURATION_UPDATED events by applying the current global settings to JGit-related
 * components and then rescheduling the plugin's jobs. Any failure is logged and swallowed, so the
 * cluster message consumer that called it keeps running.
 */
package com.galdatix.jira.git.cluster.event;

import com.alnodex.common.git.blobmanagement.JGitAspects;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.jobs.JobScheduler;
import com.galdatix.jira.git.utils.JGitUtils;

import org.apache.log4j.Logger;

public class ConfigurationChangedDispatcher implements Dispatcher {
	private final Logger log = Logger.getLogger(ConfigurationChangedDispatcher.class);

    private final JobScheduler jobScheduler;
    private final GlobalSettingsManager globalSettingsManager;

    public ConfigurationChangedDispatcher(JobScheduler jobScheduler, GlobalSettingsManager globalSettingsManager) {
        this.jobScheduler = jobScheduler;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public void handleEvent(Event event) {
        try {
            log.debug("Starting CONFIGURATION_UPDATED event dispatcher");
            // Components are reconfigured first; if that step throws, scheduleJobs is skipped
            // because both steps share one try block.
            reconfigurePluginComponents();
            jobScheduler.scheduleJobs();
            log.debug("Finished CONFIGURATION_UPDATED event dispatcher");
        } catch (Throwable e) {
            log.error("Error updating configuration:", e);
        }
    }

    @Override
    public Event.Type getEventType() {
        return Event.Type.CONFIGURATION_UPDATED;
    }

    private void reconfigurePluginComponents() {
        // Any nonzero binary-processing type switches the JGit aspects on, and zero switches them
        // off.
        JGitAspects.active.set(globalSettingsManager.getProcessBinariesType() != 0);
        JGitUtils.setupJGitWindowCache(globalSettingsManager.getMaxOpenPackFilesCount());
    }
}
