/*
 * Handles RESET_REPOSITORY events by looking up the repository's git manager through the
 * multiple-repository manager and visiting it with a reset visitor, which also receives the async
 * task helper. Failures are logged and swallowed.
 */
package com.galdatix.jira.git.cluster.event;

import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.visitors.ResetGitManagerVisitor;

import org.apache.log4j.Logger;

public class ResetRepositoryDispatcher implements Dispatcher {

	private final Logger log = Logger.getLogger(ResetRepositoryDispatcher.class);

	private final MultipleGitRepositoryManager manager;

    private final AsyncTaskHelper asyncTaskHelper;

	public ResetRepositoryDispatcher(MultipleGitRepositoryManager manager, AsyncTaskHelper asyncTaskHelper) {
		this.manager = manager;
        this.asyncTaskHelper = asyncTaskHelper;
    }

	@Override
    public void handleEvent(Event event){
        try {
            log.debug("Starting reset git revision index event dispatcher");
            // This is the id that Event.reset stores under the "repoId" key.
            Integer repoId = (Integer) event.getParams().get("repoId");
            log.debug("Repository Id to reindex: " + repoId);

                ResetGitManagerVisitor visitor = new ResetGitManagerVisitor(manager, asyncTaskHelper);
                // Unlike the other repository dispatchers, this one uses the
                // MultipleGitRepositoryManager that EventServiceManager fetches, not the
                // cluster-node manager interface.
                GitManager gitManager = manager.getGitManager(repoId);
                gitManager.visit(visitor);

            log.debug("finished reset git revision index event dispatcher");
        } catch (Throwable e) {
            log.error("Error repository reset: " + e.getMessage(), e);
        }
    }
    
    @Override 
    public Event.Type getEventType(){
        return Event.Type.RESET_REPOSITORY;
    }

}
