/*
 * Guava predicate, shared through a single instance, that keeps only git managers which are
 * non-null, not disabled and have the git viewer enabled.
 */
package com.galdatix.jira.git.gitviewer;

import com.google.common.base.Predicate;
import com.galdatix.jira.git.gitmanager.GitManager;

public final class GitViewerFilter implements Predicate<GitManager> {

    public static final Predicate<GitManager> INSTANCE = new GitViewerFilter();

    private GitViewerFilter() {}

    @Override
    public boolean apply(GitManager repo) {
        return repo != null && !repo.isDisabled() && repo.isGitViewerEnabled();
    }
}
