/*
 * Declares one visit overload per git manager kind (single, sub and aggregated), each allowed to
 * throw GitPluginException; T narrows which aggregated type a visitor accepts.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;

public interface Visitor<T extends AggregatedGitManager> {
    void visit(SingleGitManager gitManager) throws GitPluginException;
    void visit(SubGitManager gitManager) throws GitPluginException;
    void visit(T aggregatedGitManager) throws GitPluginException;
}
