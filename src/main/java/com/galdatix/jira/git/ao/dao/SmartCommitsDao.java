/*
 * Contract for tracking commits awaiting smart-commit handling: register, ignore, unregister, mark
 * a commit processed with its outcome, and list the commits still pending.
 */
package com.galdatix.jira.git.ao.dao;

import com.galdatix.jira.git.ao.model.SCRegistration;

import java.util.List;

public interface SmartCommitsDao {

    public void registerCommit(String revision, Integer revisionTime);

    public void unregisterCommit(String revision, Integer revisionTime);

    public void markCommitProcessed(String revision, Integer revisionTime, boolean managed, boolean error, String[] errorMessages);

    public List<SCRegistration> getUnprocessedCommits();

    SCRegistration getSmartCommit(String revision, Integer revisionTime);

    public void ignoreCommit(String commitId, Integer commitTime);
}
