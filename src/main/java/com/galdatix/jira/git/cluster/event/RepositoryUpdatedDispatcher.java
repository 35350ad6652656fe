/*
 * Handles REPOSITORY_UPDATED events by resetting the project mapping manager and then resetting
 * and reloading the named repository's git manager. Errors are logged, not rethrown. This class
 * logs through SLF4J, while the other dispatchers use Log4j directly.
 */
package com.galdatix.jira.git.cluster.event;

import com.galdatix.jira.git.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryUpdatedDispatcher implements Dispatcher {

	private final Logger log = LoggerFactory.getLogger(RepositoryUpdatedDispatcher.class);

	private MultipleGitRepositoryManagerForClusterNode manager;

    private final ProjectMappingManager projectMappingManager;

	public RepositoryUpdatedDispatcher(MultipleGitRepositoryManagerForClusterNode manager,
                                       ProjectMappingManager projectMappingManager) {
		this.manager = manager;
		this.projectMappingManager = projectMappingManager;
	}

    @Override
    public void handleEvent(Event event){
        try {
            log.debug("Starting Git repository update event dispatcher");
            
            Integer repoId = (Integer) event.getParams().get("repoId");

            // The mapping reset comes before the reload and does not depend on the id, so it runs
            // even when "repoId" is missing; the reload then fails when unboxing the null id, and
            // the catch block logs it.
            projectMappingManager.reset();

            manager.resetAndLoadGitManager(repoId);

            log.debug("finished Git repository update event dispatcher");
        } catch (Throwable e) {
            log.error("Error in update repo event: " + e.getMessage(), e);
        }
    }

    @Override 
    public Event.Type getEventType(){
        return Event.Type.REPOSITORY_UPDATED;
    }

}
