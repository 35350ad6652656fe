/*
 * Gathers the single and sub managers a traversal reaches into one list and skips aggregated
 * managers. Read getResult after visiting.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;

import java.util.ArrayList;
import java.util.List;

public class SingleGitManagerCollector implements Visitor {
    /**
     * getResult returns this list itself, so it keeps growing if the collector is reused.
     */
    private List<SingleGitManager> collection = new ArrayList<SingleGitManager>();

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
        collection.add(gitManager);
    }

    /**
     * Sub managers are stored under their supertype SingleGitManager, so callers get both kinds
     * mixed in visit order.
     */
    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
        collection.add(gitManager);
    }

    @Override
    public void visit(AggregatedGitManager gitManager) throws GitPluginException {
    }

    public List<SingleGitManager> getResult() {
        return collection;
    }
}
