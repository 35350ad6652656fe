/*
 * Moves Git repositories recorded in per-repository JIRA property sets into the table behind
 * GitRepositoryDao while keeping each old numeric id. migrateIfNeeded holds a cluster lock and
 * walks ids 1 to the stored last.repo.id. For each unmigrated entry it forces the DAO's
 * autoincrement onto that id through createRepositoryWithTheSameId, seeds the indexed-revisions
 * cache and flags the property set. Removing last.repo.id at the end makes later calls return
 * early; a failure before that leaves it, so the pass runs again.
 */
package com.galdatix.jira.git.migration;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitProperties;
import com.galdatix.jira.git.GitPropertyKey;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.exception.internal.MigrationInfiniteLoopException;
import com.galdatix.jira.git.exception.internal.MigrationNonSequentialAutoincrementException;
import com.galdatix.jira.git.gitmanager.IndexedRevisionsCacheManager;
import com.galdatix.jira.git.utils.GPropertiesLoader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MigrationFrom2_6_11 implements Migration {
    private static final Logger log = Logger.getLogger(MigrationFrom2_6_11.class);
    /**
     * Caps the create/delete rounds in createRepositoryWithTheSameId, so a target far ahead of the
     * autoincrement ends in MigrationInfiniteLoopException instead of looping without limit.
     */
    public static final int MIGRATION_MAX_REPOS_NUMBER = 10000;

    private final JiraPropertySetFactory jiraPropertySetFactory;
    private final ClusterLock migrationLock;
    private final GitRepositoryDao repositoryDao;
    private final IndexedRevisionsCacheManager indexedRevisionsCacheManager;

    public MigrationFrom2_6_11(JiraPropertySetFactory jiraPropertySetFactory, ClusterLockManager lockManager, GitRepositoryDao repositoryDao, IndexedRevisionsCacheManager indexedRevisionsCacheManager) {
        this.jiraPropertySetFactory = jiraPropertySetFactory;
        this.repositoryDao = repositoryDao;
        this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
        // The lock is named after this class, so only one cluster node runs the migration at a
        // time; migrateIfNeeded releases it in its finally block.
        this.migrationLock = lockManager.getLock(getClass().getName() + ".lock");
    }

    public void migrateIfNeeded() {
        migrationLock.lock();
        try {
            PropertySet pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git", true);
            // Without last.repo.id there is nothing to migrate; returning here still unlocks
            // through finally.
            if (!pluginProperties.exists("last.repo.id")) {
                return;
            }

            int lastRepoId = (int) pluginProperties.getLong("last.repo.id");
            log.info("Started migration task...");
            // Lower bound for the ids still reachable: within this loop database ids only grow, so
            // a repository id at or below this value can no longer be produced.
            int prevRepositoryId = -1;
            for (int i = 1; i <= lastRepoId; i++) {

                try {
                    PropertySet properties = jiraPropertySetFactory.buildCachingPropertySet("jira.plugins.git.repo", (long) i, true);
                    // Skips repositories already flagged by an earlier partial run and ids with no
                    // Git root value.
                    if (properties.exists("git-plugin.migrated.to.ao")
                            || !properties.exists(GitPropertyKey.GIT_ROOT_KEY.getKey())
                            || null == properties.getString(GitPropertyKey.GIT_ROOT_KEY.getKey())) {
                        continue;
                    }

                    final int currentRepoId = i;
                    // prevRepositoryId is set by a successful creation or by the exception handler
                    // below; once it reaches or passes i, this id is logged and skipped rather
                    // than created under a different id.
                    if (prevRepositoryId >= currentRepoId) {
                        log.error("Failed to migrate repository with id = " + i + ". Current DB autoincreament id = " + prevRepositoryId);
                        continue;
                    }

                    GitProperties repositoryTransferObj = new GitProperties();
                    GProperties.Util.fillProperties(repositoryTransferObj, properties);
                    // On success this returns currentRepoId itself; on a mismatch it throws, and
                    // the catch blocks below skip the cache step and the migrated flag.
                    prevRepositoryId = createRepositoryWithTheSameId(repositoryTransferObj, currentRepoId);

                    CachedRepositoryInfo.Info info = new CachedRepositoryInfo.Info();
                    if (properties.exists(GitPropertyKey.GIT_LAST_INDEXED_DATE_KEY.getKey())) {
                        info.setLastIndexedDate(properties.getDate(GitPropertyKey.GIT_LAST_INDEXED_DATE_KEY.getKey()).getTime());
                    }

                    Collection<String> keys = properties.getKeys(GitPropertyKey.GIT_BRANCH_INDEXED_REVISION.getKey());
                    Map<String, String> indexedBranches = new HashMap<String, String>();
                    if (null != keys) {
                        for (String key : keys) {
                            indexedBranches.put(key, properties.getString(GitPropertyKey.GIT_BRANCH_INDEXED_REVISION.getKey() + key));
                        }
                    }

                    indexedRevisionsCacheManager.putIfAbsent(currentRepoId, new CachedRepositoryInfo(currentRepoId, info));

                    // Set last, so a repository whose creation or cache step failed stays
                    // unflagged and is retried on the next run.
                    properties.setBoolean("git-plugin.migrated.to.ao", true);
                } catch (MigrationNonSequentialAutoincrementException th) {
                    log.error("Failed to migrate repository with id = " + i, th);
                    // Takes the id carried by the exception as the new lower bound, so the check
                    // above skips later ids the autoincrement has already passed.
                    prevRepositoryId = th.getRepoId();
                } catch (Throwable th) {
                    log.error("Failed to migrate repository with id = " + i, th);
                }
            }

            // These are created as new rows under whatever ids the DAO assigns.
            for (GitProperties prop : GPropertiesLoader.getGitProperties()) {
                repositoryDao.create(prop);
            }

            pluginProperties.remove("last.repo.id");

            log.info("Migration finished.");
        } catch (Throwable th) {
            log.error("Failed to migrate repositories", th);
        } finally {
            migrationLock.unlock();
        }
    }

    /**
     * Creates and deletes rows until the autoincrement yields repoId. Example: target 3 with next
     * id 1 deletes rows 1 and 2, keeps row 3 and returns 3; with next id 5, row 5 is deleted and
     * MigrationNonSequentialAutoincrementException reports 3 and 5, since further creations would
     * only return higher ids.
     */
    private int createRepositoryWithTheSameId(GitProperties repositoryParams, int repoId) throws MigrationInfiniteLoopException, MigrationNonSequentialAutoincrementException {
        GitRepository repository = null;
        int newRepoId = 0;
        for (int i = 0; i < MIGRATION_MAX_REPOS_NUMBER; i ++) {
            repository = repositoryDao.create(repositoryParams);
            newRepoId = repository.getID();
            if (repoId == newRepoId) {
                return newRepoId;
            } else if (newRepoId < repoId) {
                repositoryDao.delete(repository);
            } else if (newRepoId > repoId) {
                repositoryDao.delete(repository);
                throw new MigrationNonSequentialAutoincrementException(repoId, newRepoId);
            }
        }

        throw new MigrationInfiniteLoopException(newRepoId, repoId);
    }
}
