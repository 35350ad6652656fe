/*
 * Handles REPOSITORY_CREATED events by loading the new repository's git manager on this node and
 * starting asynchronous indexing of it. Failures are logged and swallowed.
 */
package com.galdatix.jira.git.cluster.event;

import com.galdatix.jira.git.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.visitors.AsyncIndexVisitor;
import com.galdatix.jira.git.revisions.RevisionIndexer;

import org.apache.log4j.Logger;

public class RepositoryCreatedDispatcher implements Dispatcher {
    private final Logger log = Logger.getLogger(RepositoryCreatedDispatcher.class);
	private MultipleGitRepositoryManagerForClusterNode manager; 
    private RevisionIndexer revisionIndexer;
	
    public RepositoryCreatedDispatcher(MultipleGitRepositoryManagerForClusterNode manager, RevisionIndexer revisionIndexer) {
        this.manager = manager;
        this.revisionIndexer = revisionIndexer;
    }

	@Override
	public void handleEvent(Event event){
		try {
            log.debug("Starting repository created event dispatcher");
            
			// If the "repoId" key is missing, this is null, and unboxing it for loadGitManager
			// throws; the catch block logs the error.
			Integer repoId = (Integer) event.getParams().get("repoId");
            log.debug("Repository Id to create index: " + repoId);

            // Loading the manager first makes sure it exists on this node before the index visitor
            // runs on it.
            GitManager gitManager = manager.loadGitManager(repoId);
            gitManager.visit(new AsyncIndexVisitor(revisionIndexer));

            log.debug("finished repository created event dispatcher");
		} catch (Throwable e) {
            log.error("Error indexing new repo: " + e.getMessage(), e);
		}
	}
	
	@Override 
    public Event.Type getEventType(){
        return Event.Type.REPOSITORY_CREATED;
    }

}
