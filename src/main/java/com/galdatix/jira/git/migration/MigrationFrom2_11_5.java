/*
 * One-time migration that copies the garbage-collection job interval from the old global setting
 * into the combined gc-and-revision-validation interval setting. It takes a cluster lock named
 * after GlobalSettingsManager, returns early when the marker key exists, copies the value and then
 * writes the marker. Any error is logged in the catch block and leaves the marker unset, so the
 * copy is tried again on the next call.
 */
package com.galdatix.jira.git.migration;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;

import org.apache.log4j.Logger;

public class MigrationFrom2_11_5 implements Migration {

    private final static Logger log = Logger.getLogger(MigrationFrom2_11_5.class);

    static final String MIGRATION_KEY = "git-plugin.migrated.gc.job.run.interval.renamed.to.gc.job.and.revision.validation.run.interval";

    private final ClusterLock migrationLock;
    private final JiraPropertySetFactory jiraPropertySetFactory;
    private final GlobalSettingsManager globalSettingsManager;

    public MigrationFrom2_11_5(JiraPropertySetFactory jiraPropertySetFactory, ClusterLockManager clusterLockService,
                               GlobalSettingsManager globalSettingsManager) {
        this.jiraPropertySetFactory = jiraPropertySetFactory;
        this.globalSettingsManager = globalSettingsManager;
        // Lock name is derived from GlobalSettingsManager's class name, so it is shared with any
        // other code requesting that name.
        this.migrationLock = clusterLockService.getLock(GlobalSettingsManager.class.getName() + ".lock");
    }

    @Override
    public void migrateIfNeeded(){

        // Acquired before the try so that the finally block unlocks only a held lock.
        migrationLock.lock();

        try {

            PropertySet pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git", true);

            if (pluginProperties.exists(MIGRATION_KEY)) {
                return;
            }

            log.info("Started migration task: moving gc job interval value to new named setting " +
                    "gc job and revision validation interval...");
            Integer gcJobRunInterval = globalSettingsManager.getGcJobRunInterval();
            // Only a positive interval is copied; zero or negative leaves the new setting
            // untouched but the marker is still set, so it is not retried. A null interval throws
            // on unboxing, is logged below and leaves the marker unset.
            if (gcJobRunInterval > 0) {
                globalSettingsManager.setGcAndRevisionValidationJobRunInterval(gcJobRunInterval);
            }

            // The old setting is left in place; the marker alone stops a second copy.
            pluginProperties.setBoolean(MIGRATION_KEY, true);
            log.info("Migration task 'moving gc job interval value to new named setting gc job and revision validation interval' is finished.");

        } catch (Throwable ex) {
            // Log exception here so that evidence of failure is recorded.
            log.error("Failed to move gc job interval value to new named setting gc job and revision validation interval", ex);
        } finally {
            migrationLock.unlock();
        }
    }
}
