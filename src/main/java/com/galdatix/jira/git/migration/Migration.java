package com.galdatix.jira.git.migration;

/**
 * A migration routine.
 * 
 * Migrations must be idempotent.
 * Due to clustering it is possible that two JIRA nodes will try to run the same
 * migration at similar times.
 * The implementation itself is responsible for ensuring its own atomicity.
 * 
 * Preferred pattern for Migration implementations:
 * 1. Obtain cluster lock.
 *    Lock using com.galdatix.jira.git.cluster.ClusterLockManager#getLock(name).
 * 2. Check if migration is required.
 *    If not, terminate.
 *    Check using com.atlassian.jira.propertyset.JiraPropertySetFactory#buildCachingDefaultPropertySet.
 *    Use key "git-plugin.migrated.X", where X is some unique string identifying the migration.
 * 3. Migrate.
 *    Catch any exceptions, so that a failing migration does not break the installation.
 * 4. Once migration is successfully complete, note this by setting the same "git-plugin.migrated.X" key to a value, like `true`.
 */
public interface Migration {

	/**
	 * May run on several nodes at once. It must either finish and record its key, or leave the key
	 * unset so that a later call tries again.
	 */
	void migrateIfNeeded();

}
