/*
 * Copies the code-review issue tab settings to the roll-up tab settings once, under a cluster
 * lock: both the set of projects with the flag and the global value. A boolean under MIGRATION_KEY
 * in the jira.plugins.git property set records completion. It is written only after both copies
 * succeed, so a failed run is logged and retried on the next call.
 */
package com.galdatix.jira.git.migration;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.globalsettings.ProjectSettingsField;
import com.galdatix.jira.git.globalsettings.ProjectSettingsManager;
import com.galdatix.jira.git.globalsettings.ProjectSettingsManagerImpl;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationFrom2_6_23 implements Migration {

    private static final Logger log = LoggerFactory.getLogger(MigrationFrom2_6_23.class);
    /**
     * Its presence, not its value, marks the migration as done, since the check uses exists.
     */
    static final String MIGRATION_KEY = "git-plugin.migrated.codereviewtab.renamed.to.rollup";

    private final ClusterLock migrationLock;
    private final JiraPropertySetFactory jiraPropertySetFactory;
    private final ProjectSettingsManager projectSettingsManager;
    private final GlobalSettingsManager globalSettingsManager;

    public MigrationFrom2_6_23(JiraPropertySetFactory jiraPropertySetFactory, ProjectSettingsManager ProjectSettingsManager,
                               ClusterLockManager clusterLockService, GlobalSettingsManager globalSettingsManager) {

        this.jiraPropertySetFactory = jiraPropertySetFactory;
        this.projectSettingsManager = ProjectSettingsManager;
        this.globalSettingsManager = globalSettingsManager;
        // The lock is named after ProjectSettingsManagerImpl rather than this class, so this
        // migration is serialized with any other holder of that lock name across the cluster.
        this.migrationLock = clusterLockService.getLock(ProjectSettingsManagerImpl.class.getName() + ".lock");
    }

    @Override
    public void migrateIfNeeded() {
        migrationLock.lock();

        try {
            // Returning here still unlocks through finally.
            if (! isRequiredMigrationCodeReviewTabIsRenamedToRollUp())
                return;

            log.debug("migration is required");
            migrateProjectSettings();
            migrateGlobalSettings();


            PropertySet pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git", true);
            pluginProperties.setBoolean(MIGRATION_KEY, true);

            log.info("Migration finished.");
        } catch (Throwable th) {
            log.error("Failed to migrate CodeReviewTab to RollUp", th);
        } finally {
            migrationLock.unlock();
        }
    }

    /**
     * The result is boxed from a primitive expression, so it is never null when the negation in
     * migrateIfNeeded unboxes it.
     */
    private Boolean isRequiredMigrationCodeReviewTabIsRenamedToRollUp() {
        PropertySet pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git", true);
        boolean doesKeyExist = pluginProperties.exists(MIGRATION_KEY);
        log.debug("{} exists: {}", MIGRATION_KEY, doesKeyExist);
        return ! doesKeyExist;
    }

    private void migrateProjectSettings() {
        Collection<Long> codeReviewProjectsIds = projectSettingsManager.getProjectsIdsForBooleanField(ProjectSettingsField.SHOW_CODE_REVIEW_ISSUE_TAB);
        // The project ids flagged for the code-review tab become the set flagged for the roll-up
        // tab.
        projectSettingsManager.setProjectsForBooleanField(ProjectSettingsField.SHOW_ROLL_UP_ISSUE_TAB, codeReviewProjectsIds);
    }

    private void migrateGlobalSettings() {
        Boolean showCommitTab = globalSettingsManager.getShowCodeReviewIssueTab();
        log.debug("showCommitTab: {}", showCommitTab == null ? "null" : showCommitTab);
        // A null global value is passed through unchanged rather than mapped to a default.
        globalSettingsManager.setShowRollUpIssueTab(showCommitTab);
    }


}
