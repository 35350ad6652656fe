/*
 * Handles REPOSITORY_REMOVED events by deleting the repository's revision index entries and then
 * resetting its git manager on this node. Any failure is logged and swallowed.
 */
package com.galdatix.jira.git.cluster.event;

import com.galdatix.jira.git.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.galdatix.jira.git.revisions.RevisionIndexer;

import org.apache.log4j.Logger;

public class RepositoryRemovedDispatcher implements Dispatcher {
    private final Logger log = Logger.getLogger(RepositoryRemovedDispatcher.class);
	private MultipleGitRepositoryManagerForClusterNode manager;
    private RevisionIndexer revisionIndexer;
	
    public RepositoryRemovedDispatcher(MultipleGitRepositoryManagerForClusterNode manager, RevisionIndexer revisionIndexer) {
        this.manager = manager;
        this.revisionIndexer = revisionIndexer;
    }

    @Override
    public void handleEvent(Event event){
        try {
            log.debug("Starting Git repository removal event dispatcher");
            
            Integer repoId = (Integer) event.getParams().get("repoId");
            log.debug("Repository Id to remove indexes: " + repoId);
            
            // Index entries are removed first; if that throws, the manager reset is skipped
            // because both steps share one try block.
            revisionIndexer.removeEntries(repoId);
            manager.resetGitManager(repoId);

            log.debug("finished Git repository removal event dispatcher");
        } catch (Throwable e) {
            log.error("Error indexing changes: " + e.getMessage(), e);
        }
    }

    @Override 
    public Event.Type getEventType(){
        return Event.Type.REPOSITORY_REMOVED;
    }

}
