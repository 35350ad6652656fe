/*
 * Applies one project mapping and the git viewer and global flags to repositories. Each manager,
 * of any kind, gets the project ids written through ProjectMappingManager and both flags set on
 * it, and then a cluster update event is fired. An aggregated manager does this for itself first
 * and then for each of its repositories.
 */
package com.galdatix.jira.git.gitmanager.visitors;

import com.galdatix.jira.git.cluster.event.Event;
import com.galdatix.jira.git.cluster.event.EventService;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.SubGitManager;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;

import java.util.Collection;

public class UpdateProjectMappingVisitor implements Visitor {

    private final ProjectMappingManager projectMappingManager;
    private final EventService eventService;

    private final boolean isGitViewerEnabled;
    private final boolean isGlobal;
    /**
     * The same collection is written for every manager visited, so repositories inside an
     * aggregate are mapped to exactly the aggregate's projects.
     */
    private final Collection<Long> projectIds;

    public UpdateProjectMappingVisitor(ProjectMappingManager projectMappingManager, EventService eventService,
                                       boolean isGitViewerEnabled, boolean isGlobal, Collection<Long> projectIds) {
        this.projectMappingManager = projectMappingManager;
        this.eventService = eventService;
        this.isGitViewerEnabled = isGitViewerEnabled;
        this.isGlobal = isGlobal;
        this.projectIds = projectIds;
    }

    @Override
    public void visit(SingleGitManager gitManager) throws GitPluginException {
        updateProjectMapping(gitManager);
    }

    @Override
    public void visit(AggregatedGitManager gitManager) throws GitPluginException {
        updateProjectMapping(gitManager);
        // With two repositories, this gives three mapping writes and three update events, with the
        // aggregate's first.
        for (SingleGitManager singleGitManager : gitManager.getRepositories()) {
            singleGitManager.visit(this);
        }
    }

    @Override
    public void visit(SubGitManager gitManager) throws GitPluginException {
        updateProjectMapping(gitManager);
    }

    private void updateProjectMapping(GitManager gitManager) {
        projectMappingManager.setMappingProjectsForRepository(gitManager.getId(), projectIds);
        gitManager.setGitViewerEnabled(isGitViewerEnabled);
        gitManager.setGlobal(isGlobal);
        // Fired once per manager after its local changes, so each id gets its own update event.
        eventService.fireEvent(Event.update(gitManager.getId()));
    }


}
