/*
 * Contract for handlers that hand out the Git manager of one repository.
 */
package com.galdatix.jira.git.gitviewer.compare;

import com.galdatix.jira.git.gitmanager.SingleGitManager;

public interface ActionRequestHandler {

    public SingleGitManager getSingleGitManager();
}
