/*
 * Shared base for the index visitors. Single and sub managers go to the RevisionIndexer with the
 * mode fixed at construction, and each subclass decides what an aggregated manager gets.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;

public abstract class IndexVisitor implements Visitor {

    private final RevisionIndexer revisionIndexer;
    /**
     * Passed unchanged to every updateIndex call; the subclasses fix its value.
     */
    private final boolean async;

    public IndexVisitor(RevisionIndexer revisionIndexer, boolean async) {
        this.revisionIndexer = revisionIndexer;
        this.async = async;
    }

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
        revisionIndexer.updateIndex(gitManager, async);
    }

    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
        revisionIndexer.updateIndex(gitManager, async);
    }

}
