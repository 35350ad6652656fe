/*
 * Copies an ExternalRepository onto sub managers only; single and aggregated managers are left as
 * they are. The static visit builds the visitor and hands it to the given manager's visit.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;
import com.galdatix.jira.git.integration.model.ExternalRepository;

public class SetExternalRepositoryProps implements Visitor {

    /**
     * Entry point that needs one call per manager and keeps no visitor around.
     */
    public static void visit(GitManager manager, ExternalRepository externalRepositoryProps) {
        SetExternalRepositoryProps visitor = new SetExternalRepositoryProps(externalRepositoryProps);
        manager.visit(visitor);
    }

    /**
     * The same object is set on every sub manager this visitor reaches.
     */
    private final ExternalRepository externalRepositoryProps;

    public SetExternalRepositoryProps(ExternalRepository externalRepositoryProps) {
        this.externalRepositoryProps = externalRepositoryProps;
    }

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
        //nothing
    }

    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
        gitManager.setExternalRepositoryProps(externalRepositoryProps);
    }

    @Override
    public void visit(AggregatedGitManager aggregatedGitManager) throws GitPluginException {
        //nothing
    }
}
