/*
 * Declares the operations on the configured git repositories: listing them in several groupings;
 * creating, deploying, updating and removing them; mapping them to projects and SSH keys;
 * resetting their revision indexes; and looking them up by id, name, key, origin or JGit
 * repository. GitManagerStatusCalculator uses the read side, asking for a manager by id and a
 * display name by id. The indexed-revision cache fetches an implementation from OSGi on first use.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.jira.issue.index.IndexException;
import com.google.common.annotations.VisibleForTesting;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;

public interface MultipleGitRepositoryManager {

    /**
     * Fields of an interface are implicitly public static final, so these are shared constants.
     */
    String KEY = "MultipleGitRepositoryManager";
    String GIT_PLUGIN_FOLDER = "git-plugin";
    int FIRST_REPO_ID = 1;
    String MIGRATION_KEY = "git-plugin.migrated.to.ao";

    Collection<GitManager> getGitManagerList();

    Collection<GitManager> getTopManagersList();

    Collection<SingleGitManager> getSingleGitManagerList();

    Collection<AggregatedGitManager> getAggregatedGitManagerList();

    <T extends GitManager> T getGitManager(int _repositoryId);

    /**
     * Two overloads update a repository; only the one taking a view link format declares
     * GitPluginException.
     */
    GitManager updateRepository(int repoId, GProperties properties, Collection<Long> projectIds);

    GitManager updateRepository(int repoId, GProperties properties, ViewLinkFormat viewLinkFormat, Collection<Long> projectIds) throws GitPluginException;

    void updateProjectMapping(int repoId, String projectKey, boolean enabled, boolean enableViewer, Collection<Long> projectIds) throws GitPluginException;

    List<Long> getMappingProjectsForRepository(Integer repoId);

    Collection<SingleGitManager> getMappingRepositoriesForProject(Long projectId, boolean excludeDisabled);

    Collection<SingleGitManager> getMappingRepositoriesForProject(Set<Long> projectIds);

    void fixGitViewerEnabledProperty();

    Map<Integer, Collection<SingleGitManager>> getMappingRepositoriesForSshKeys();

    Map<Integer, Collection<SingleGitManager>> getOnFlyMappingRepositoriesForSshKeys();

    Collection<SingleGitManager> getUnmappedRepositoriesBySshKeys();

    Collection<SshKeyEntry> getCommonSshKeys();

    void linkSshKeyAndRepositories(Integer sshKeyId, Collection<Integer> repoIds);

    void clearSshMapping(Integer sshKeyId);

    void removeRepository(int _repositoryId);

    /**
     * Removal overload that takes an explicit deleteData flag.
     */
    void removeRepository(int _repositoryId, boolean deleteData);

    /**
     * Declares the checked exceptions a reset can raise: I/O, Jira index and URI syntax failures.
     */
    void resetRevisionIndexes(int repositoryId) throws IOException, IndexException, URISyntaxException;

    void resetRevisionIndexesForARepo(@NotNull GitManager repository) throws IOException, IndexException, URISyntaxException;

    void clearLastIndexedRevisionsForARepo(@NotNull GitManager repository);

    boolean hasErrors();

    String getOriginByRoot(String root) throws IOException;

    <T extends GitManager> T createRepository(GProperties properties, Collection<Long> projectIds) throws GitPluginException;

    /**
     * Takes many positional parameters, several of the same type, so argument order must match
     * exactly; sshKeyId and parentId are boxed, so their type allows null.
     */
    SingleGitManager deployRepository(String uri, String username, String password, String branch, ProgressMonitor progressMonitor, Integer sshKeyId, Integer parentId, boolean indexRevisions, boolean trackFolder) throws GitPluginException;

    SingleGitManager setupRepository(GProperties repoGProperties, Collection<Long> projectIds, ProgressMonitor progressMonitor) throws GitPluginException;

    String getDefaultDisplayName(String uri);

    /**
     * Takes a boxed id; GitManagerStatusCalculator calls it with the progress monitor's current
     * repository id only after checking that the id is neither null nor 0.
     */
    String getRepoNameById(Integer repoId);

    List<String> getIndexedRepositories();

    Date getMaxReindexDate();

    GitManager getRepositoryByName(String name);

    GitManager getRepositoryByKey(String key);

    GitManager getRepositoryByOrigin(String origin);

    boolean isRepositoryKeyUnique(String repositoryKey, Integer repoId);

    SingleGitManager getRepositoryByRepository(Repository repository);

    @Deprecated
    Map<Integer, GitManager> loadGitManagersFromDatabase();

    void resetRevisionIndexesIfNeeded();

    Set<ExternalRepository> scan(AggregatedGitManager aggregatedManager);

    AggregatedGitManager addAggregatedManager(ExternalServiceFactory.ExternalServiceProperties externalServiceProperties) throws GitPluginException;

    /**
     * Exposed for tests.
     */
    @VisibleForTesting
    boolean isTrackedFolderAsync();
}
