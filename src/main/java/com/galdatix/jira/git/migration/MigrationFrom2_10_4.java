/*
 * One-time migration that moves each user's watched-repository list from a comma-separated user
 * setting into RepositoryWatcherDao records. It runs under a cluster lock and returns early once
 * the marker key exists in the plugin property set. The marker is written only after the whole
 * user loop finishes; a thrown error is logged and leaves it unset, so the next call runs the
 * migration again.
 */
package com.galdatix.jira.git.migration;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.galdatix.jira.git.ao.dao.RepositoryWatcherDao;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.globalsettings.ProjectSettingsManagerImpl;
import com.galdatix.jira.git.users.settings.SettingsKey;
import com.galdatix.jira.git.users.settings.UserSettingsManager;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MigrationFrom2_10_4 implements Migration {

	private final static Logger log = Logger.getLogger(MigrationFrom2_10_4.class);

	private static final SettingsKey SETTINGS_KEY = SettingsKey.REPOSITORY_WACTH_MANAGER;
	/**
	 * Marker key in the "jira.plugins.git" property set; its presence alone means the migration
	 * has run.
	 */
	static final String MIGRATION_KEY = "git-plugin.migrated.repository.watchers.to.AO";

	private final ClusterLock migrationLock;
	private final JiraPropertySetFactory jiraPropertySetFactory;
	private final UserSearchService userSearchService;
	private final MultipleGitRepositoryManager gitRepositoryManager;
	private final UserSettingsManager userSettingsManager;
	private final RepositoryWatcherDao repoWatcherDao;

	public MigrationFrom2_10_4(JiraPropertySetFactory jiraPropertySetFactory, ClusterLockManager clusterLockService,
			UserSearchService userSearchService, MultipleGitRepositoryManager gitRepositoryManager,
			UserSettingsManager userSettingsManager, RepositoryWatcherDao repoWatcherDao) {
		this.jiraPropertySetFactory = jiraPropertySetFactory;
		// The lock name is built from ProjectSettingsManagerImpl's class name, so any code
		// requesting that name contends for the same lock.
		this.migrationLock = clusterLockService.getLock(ProjectSettingsManagerImpl.class.getName() + ".lock");
		this.userSearchService = userSearchService;
		this.gitRepositoryManager = gitRepositoryManager;
		this.userSettingsManager = userSettingsManager;
		this.repoWatcherDao = repoWatcherDao;
	}

	@Override
	public void migrateIfNeeded(){

		// Locking happens before the try, so the finally block unlocks only a lock that was
		// actually acquired.
		migrationLock.lock();

		try {

			PropertySet pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git", true);

			if (pluginProperties.exists(MIGRATION_KEY)){
				return;
			}

			log.info("Started migration task: move repository watchers to AO...");
			
			Collection<ApplicationUser> users = userSearchService.findUsers("",
			        new UserSearchParams(true, true, false));
			// A null result skips the marker write below, so the migration is attempted again on
			// the next call.
			if (users == null) {
				log.error("--------------- NO USERS FOUND!");
			} else {
				for (ApplicationUser user: users){
					String property = (String) userSettingsManager.getSettings(user, SETTINGS_KEY);
					log.info("--------------- user '" + user.getName() + "' --> '" + property + "'");
					// StringUtils.split returns null for a null setting and treats adjacent commas
					// as one, so "3,,7" yields ["3","7"]; spaces are kept, so " 7" fails to parse.
					String[] idStrings = StringUtils.split(property, ',');
					if (idStrings != null){
						for (String idStr: idStrings){
							try {
								Integer id = Integer.valueOf(idStr);
								// Only ids the repository manager resolves get a watcher record;
								// unknown ids are logged and dropped.
								if (gitRepositoryManager.getGitManager(id) != null){
									repoWatcherDao.create(id, user.getKey());
								} else {
									log.error("Repository " + id + " not found");
								}
							} catch (NumberFormatException e){
								// One bad token is logged with the whole setting and skipped; the
								// remaining ids are still processed.
								log.warn("Watching repository user settings were saved incorrectly (must be a list of numbers): '" + property + "'");
							}
						}
					}
					// The setting is removed even when some ids failed to parse or resolve, so
					// those entries are discarded.
					userSettingsManager.removeSettings(user, SETTINGS_KEY);
				}
				// Set only in the non-null branch, after every user has been processed.
				pluginProperties.setBoolean(MIGRATION_KEY, true);
			}
			log.info("Migration repository watchers to AO is finished.");

		} catch (Throwable ex){
			// Log exception here so that evidence of failure is recorded.
			log.error("Failed to migrate repository watchers to AO", ex);
		} finally {
			migrationLock.unlock();
		}
	}
}
