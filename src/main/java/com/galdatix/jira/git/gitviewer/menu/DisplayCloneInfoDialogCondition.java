/*
 * Shows the clone info dialog only when the render context holds both a user and a project. At
 * least one hosted repository must also be both accessible to that user and mapped to that
 * project.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.ThreadLocalPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.Collection;
import java.util.Map;

public class DisplayCloneInfoDialogCondition implements Condition {
    private final MultipleGitRepositoryManager multiRepositoryManager;
    private final ThreadLocalPermissionManager permissionManager;

    public DisplayCloneInfoDialogCondition(MultipleGitRepositoryManager multiRepositoryManager,
                                           ThreadLocalPermissionManager permissionManager) {
        this.multiRepositoryManager = multiRepositoryManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        ApplicationUser currentUser = (ApplicationUser) context.get("user");
        Project currentProject = (Project) context.get("project");

        // Anonymous users, and pages without a project, never see the dialog.
        if (currentUser == null || currentProject == null) {
            return false;
        }

        Collection<SingleGitManager> userRepositories =
                permissionManager.getAccessedRepositoriesForUser(currentUser);
        // Both collections are narrowed to hosted repositories with Guava filtered views before
        // they are intersected.
        userRepositories = Collections2.filter(userRepositories, IS_HOSTED);

        Collection<SingleGitManager> projectRepositories =
                multiRepositoryManager.getMappingRepositoriesForProject(currentProject.getId(), true);
        projectRepositories = Collections2.filter(projectRepositories, IS_HOSTED);

        // hosted repositories the user can access that are also mapped to the project
        userRepositories.retainAll(projectRepositories);
        // retainAll matches by SingleGitManager equality. For example, if the user can reach
        // hosted A and B and the project maps hosted B and C, only B remains and the dialog is
        // shown.
        return !userRepositories.isEmpty();
    }

    /**
     * Raw-typed predicate over SingleGitManager.isHosted, shared by both filter calls.
     */
    private static final Predicate IS_HOSTED = new Predicate<SingleGitManager>() {
        public boolean apply(SingleGitManager t) {
            return t.isHosted();
        }
    };
}
