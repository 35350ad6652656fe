/*
 * One-time migration that reads each repository's web-link format through
 * GProperties.Util.getLinkFormat from its entity and the WebLinkTypeManager, then stores it on the
 * repository with setViewLinkFormat. It runs under a cluster lock named after this class and skips
 * itself once the marker key exists. Failures for single repositories are logged and skipped
 * inside doMigration, so the marker is written even when some repositories were not migrated.
 */
package com.galdatix.jira.git.migration;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;
import com.galdatix.jira.git.weblinks.WebLinkTypeManager;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationFrom2_13_4 implements Migration {
	private final static Logger log = LoggerFactory.getLogger(MigrationFrom2_13_4.class);

    static final String MIGRATION_KEY = "git-plugin.migrated.repository.weblinking.to.json.files";

    private final ClusterLock migrationLock;
	private final WebLinkTypeManager webLinkTypeManager;
	private final MultipleGitRepositoryManager multiManager;
	private final JiraPropertySetFactory jiraPropertySetFactory;

	public MigrationFrom2_13_4(
	        ClusterLockManager clusterLockService,
            JiraPropertySetFactory jiraPropertySetFactory,
			WebLinkTypeManager webLinkTypeManager,
			MultipleGitRepositoryManager multiManager
	) {
		this.jiraPropertySetFactory = jiraPropertySetFactory;
		this.webLinkTypeManager = webLinkTypeManager;
		this.multiManager = multiManager;
		// Unlike the other migrations, the lock name comes from this class itself.
		this.migrationLock = clusterLockService.getLock(MigrationFrom2_13_4.class.getName() + ".lock");
	}

	@Override
	public void migrateIfNeeded() {

		// Taken before the try so the finally block unlocks only a held lock.
		migrationLock.lock();
		try {

			PropertySet pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git");

			if (pluginProperties.exists(MIGRATION_KEY)) {
				return;
			}

			// Only errors thrown outside the per-repository loop, such as fetching the repository
			// list, reach the catch below and leave the marker unset.
			doMigration();
			pluginProperties.setBoolean(MIGRATION_KEY, true);

		} catch (Throwable ex) {
			// Log exception here so that evidence of failure is recorded.
			log.error("Failed to migrate weblinking.", ex);
		} finally {
			migrationLock.unlock();
		}
	}

    private void doMigration() {
        log.info("Started migration task: moving weblinking from AO to json files...");

        Collection<GitManager> repositories = multiManager.getGitManagerList();
        // Each repository is handled independently; one failure does not stop the loop.
        for(GitManager repo: repositories) {
            try {
                log.debug("migrating weblinking for repo: " + repo.getDisplayName());
				ViewLinkFormat viewLinkFormat = GProperties.Util.getLinkFormat(repo.getEntity(), webLinkTypeManager);
                repo.setViewLinkFormat(viewLinkFormat);
            } catch (Throwable ex){
                // The exception itself is not logged, and because the marker is still set
                // afterwards this repository is not retried.
                log.error("Failed to migrate weblinking from AO to json for id = {}, name = {}", repo.getId(), repo.getDisplayName());
            }
        }
        log.info("Migration of weblinking to json files has been finished.");
    }

}
