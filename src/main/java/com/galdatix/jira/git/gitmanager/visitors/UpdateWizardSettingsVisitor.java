/*
 * Pushes three settings (user PAT requirement, smart commits and sources diff view) onto git
 * managers by visiting them. The values are fixed at construction. A sub manager is handled
 * exactly like a single one, while an aggregated manager gets the values itself and then passes
 * this visitor to each repository from getRepositories().
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;

/**
 * Implements Visitor as a raw type, so the aggregated overload accepts any AggregatedGitManager.
 */
public class UpdateWizardSettingsVisitor implements Visitor {

    private final boolean requireUserPat;
    private final boolean isSmartCommitsEnabled;
    private final boolean isSourcesDiffViewEnabled;


    public UpdateWizardSettingsVisitor(boolean requireUserPat,
                                       boolean isSmartCommitsEnabled,
                                       boolean isSourcesDiffViewEnabled) {

        this.requireUserPat = requireUserPat;
        this.isSmartCommitsEnabled = isSmartCommitsEnabled;
        this.isSourcesDiffViewEnabled = isSourcesDiffViewEnabled;
    }

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
        gitManager.setRequireUserPat(requireUserPat);
        gitManager.setSmartCommitsEnabled(isSmartCommitsEnabled);
        gitManager.setSourcesDiffViewEnabled(isSourcesDiffViewEnabled);
    }

    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
        // The cast makes the call resolve to the SingleGitManager overload, so sub managers get
        // the same three setters.
        visit((SingleGitManager) gitManager);
    }

    @Override
    public void visit(AggregatedGitManager aggregatedGitManager) throws GitPluginException {
        aggregatedGitManager.setRequireUserPat(requireUserPat);
        aggregatedGitManager.setSmartCommitsEnabled(isSmartCommitsEnabled);
        aggregatedGitManager.setSourcesDiffViewEnabled(isSourcesDiffViewEnabled);

        // Each repository receives this same visitor instance, so it gets the values passed to the
        // constructor.
        for (SingleGitManager singleGitManager : aggregatedGitManager.getRepositories()) {
            singleGitManager.visit(this);
        }
    }
}
