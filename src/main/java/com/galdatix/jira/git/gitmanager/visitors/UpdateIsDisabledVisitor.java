/*
 * Enables or disables repositories and sets their active state to match. A single or sub manager
 * gets the flag and has its issue details cache cleared, then is deactivated with a localized
 * reason or activated. An aggregated manager gets the flag and passes the visitor to each of its
 * repositories, then changes its own state.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;
import com.galdatix.jira.git.issuewebpanel.IssueGitDetailsCache;
import com.galdatix.jira.git.utils.I18nManager;

public class UpdateIsDisabledVisitor implements Visitor {

    private final boolean isDisabled;
    private final IssueGitDetailsCache issueGitDetailsCache;
    private final I18nManager i18nManager;

    public UpdateIsDisabledVisitor(boolean isDisabled,
                                   IssueGitDetailsCache issueGitDetailsCache, I18nManager i18nManager) {
        this.isDisabled = isDisabled;
        this.issueGitDetailsCache = issueGitDetailsCache;
        this.i18nManager = i18nManager;
    }

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
        gitManager.setDisabled(isDisabled);

        issueGitDetailsCache.invalidateCache(gitManager.getId());
        if (isDisabled) {
            gitManager.deactivate(i18nManager.getText("git.repository.inactive.disabled"));
        } else {
            gitManager.activate();
        }
    }

    @Override
    public void visit(AggregatedGitManager gitManager) throws GitPluginException {
        gitManager.setDisabled(isDisabled);
        // Children are switched before the aggregate's own activate or deactivate, and each child
        // clears its own cache entry through its visit.
        for (SingleGitManager singleGitManager : gitManager.getRepositories()) {
            singleGitManager.visit(this);
        }
        if (isDisabled) {
            gitManager.deactivate(i18nManager.getText("git.repository.inactive.disabled"));
        } else {
            gitManager.activate();
        }
    }

    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
        // Routed to the single-manager visit, so sub managers follow exactly the same steps.
        visit((SingleGitManager)gitManager);
    }

}
