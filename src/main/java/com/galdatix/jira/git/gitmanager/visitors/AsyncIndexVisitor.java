/*
 * Updates the revision index of single and sub managers with async set to true, through the
 * inherited visits.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;

public class AsyncIndexVisitor extends IndexVisitor {

    public AsyncIndexVisitor(RevisionIndexer revisionIndexer) {
        super(revisionIndexer, true);
    }

    /**
     * An aggregated manager is not indexed, and this visit does not step into its repositories.
     */
    @Override
    public void visit(AggregatedGitManager gitManager) throws GitPluginException {
        //do nothing
    }
}
