/*
 * Works like AsyncIndexVisitor but passes async false, so single and sub managers are indexed with
 * the non-async mode of the RevisionIndexer.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;

public class SyncIndexVisitor extends IndexVisitor {

    public SyncIndexVisitor(RevisionIndexer revisionIndexer) {
        super(revisionIndexer, false);
    }

    /**
     * Aggregated managers are neither indexed nor stepped into here.
     */
    @Override
    public void visit(AggregatedGitManager gitManager) throws GitPluginException {
        //do nothing
    }

}
