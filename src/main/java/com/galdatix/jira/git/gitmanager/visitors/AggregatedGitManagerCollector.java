/*
 * Gathers every AggregatedGitManager a traversal reaches into a list and ignores single and sub
 * managers. Pass the collector to each manager's visit, then read getResult.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;

import java.util.ArrayList;
import java.util.List;

public class AggregatedGitManagerCollector implements Visitor<AggregatedGitManager> {
    /**
     * Filled in visit order. getResult hands out this same list, so visiting more managers with
     * the same collector keeps growing it.
     */
    private List<AggregatedGitManager> collection = new ArrayList<AggregatedGitManager>();

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
    }

    @Override
    public void visit(AggregatedGitManager gitManager) throws GitPluginException {
        collection.add(gitManager);
    }

    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
    }

    public List<AggregatedGitManager> getResult() {
        return collection;
    }
}
