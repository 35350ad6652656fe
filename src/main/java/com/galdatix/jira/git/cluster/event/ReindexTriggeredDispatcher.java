/*
 * Handles REINDEX_TRIGGERED events by selecting this node's single-repository managers whose ids
 * appear in the event, then visiting each one with an asynchronous index visitor backed by the
 * revision indexer. Errors of any kind are logged and swallowed.
 */
package com.galdatix.jira.git.cluster.event;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.visitors.AsyncIndexVisitor;
import com.galdatix.jira.git.gitmanager.visitors.IndexVisitor;
import com.galdatix.jira.git.revisions.RevisionIndexer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ReindexTriggeredDispatcher implements Dispatcher {
    private final Logger log = Logger.getLogger(ReindexTriggeredDispatcher.class);

	private MultipleGitRepositoryManagerForClusterNode manager; 
    private RevisionIndexer revisionIndexer;
	
    public ReindexTriggeredDispatcher(MultipleGitRepositoryManagerForClusterNode manager, RevisionIndexer revisionIndexer) {
        this.manager = manager;
        this.revisionIndexer = revisionIndexer;
    }

    @Override
    public void handleEvent(Event event){
        try {
            //async processing branch
            log.debug("Starting Git revision index event dispatcher");

            // The ids are copied into a HashSet so that the contains check below is a hash lookup
            // for each repository. If the "repoIds" key is missing, the copy throws on null, and
            // the catch block logs the error.
            final Set<Integer> repoIds = new HashSet<Integer>((Collection<Integer>) event.getParams().get("repoIds"));
            // Collections2.filter returns a live filtered view rather than a copy, so size() below
            // walks the whole list once and the loop walks it again. Ids with no manager on this
            // node are skipped without any message.
            Collection<SingleGitManager> repositories = Collections2.filter(manager.getSingleGitManagerList(), new Predicate<SingleGitManager>() {
                @Override
                public boolean apply(SingleGitManager singleGitManager) {
                    return repoIds.contains(singleGitManager.getId());
                }
            });

            log.debug(String.format("Repositories found: %d", repositories.size()));

            IndexVisitor indexVisitor = new AsyncIndexVisitor(revisionIndexer);
            for (SingleGitManager repository : repositories) {
                repository.visit(indexVisitor);
            }

            log.debug("finished Git revision index event dispatcher");
        } catch(Throwable e) {
            log.error("Error indexing changes: " + e.getMessage(), e);
        }
    }
    
    @Override 
    public Event.Type getEventType(){
        return Event.Type.REINDEX_TRIGGERED;
    }
	

}
