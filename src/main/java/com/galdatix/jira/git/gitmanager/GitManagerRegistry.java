/*
 * Declares lookup, loading and reset operations for the Git managers of all repositories, keyed by
 * repository id. The implementation below keeps them in a concurrent map, builds them from stored
 * repository records, and needs init to supply the SSH factory before any load can succeed.
 */
package com.galdatix.jira.git.gitmanager;

import com.galdatix.jira.git.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.galdatix.jira.git.exception.repository.NoSuchRepoException;
import com.galdatix.jira.git.ssh.factories.SshSessionFactoryFactory;

import java.util.Collection;
import java.util.Map;

public interface GitManagerRegistry extends MultipleGitRepositoryManagerForClusterNode {

    public Map<Integer, GitManager> loadGitManagersFromDatabase();

    public void init(SshSessionFactoryFactory sshSessionFactoryFactory);

    public Collection<GitManager> getGitManagerList();

    public Collection<GitManager> getTopManagersList();

    public Collection<SingleGitManager> getSingleGitManagerList();

    public Collection<AggregatedGitManager> getAggregatedGitManagerList();

    public void addRepository(GitManager manager);

    public <T extends GitManager> T getGitManager(int id);

    public void resetGitManager(int id);

    public GitManager loadGitManager(int repoId) throws NoSuchRepoException;

    public void resetAndLoadGitManager(int repoId) throws NoSuchRepoException;
}
