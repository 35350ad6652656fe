/*
 * Gives a cluster node access to per-repository git managers by integer repository id, and to the
 * full list of single-repository managers; three of the id-based reset and load operations are
 * marked deprecated.
 */
package com.galdatix.jira.git.cluster;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.repository.NoSuchRepoException;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.Collection;

public interface MultipleGitRepositoryManagerForClusterNode {
	
	@Deprecated
	void resetGitManager(int repoId);
	
	@Deprecated
	GitManager loadGitManager(int repoId) throws GitPluginException;
	
	@Deprecated
	void resetAndLoadGitManager(int repoId) throws NoSuchRepoException;

    <T extends GitManager> T getGitManager(int repoId);

	/**
	 * The reindex dispatcher filters this list to the repositories whose ids appear in an event.
	 */
	Collection<SingleGitManager> getSingleGitManagerList();
}
