/*
 * Connects the plugin's event handlers to whichever event service the factory provides, and
 * disconnects them again. registerDispatchers fetches the repository managers and the revision
 * indexer from the OSGi container when it is called, builds one dispatcher per event type and
 * registers all six in a single call. Because the factory caches its service, register and
 * unregister act on the same service instance.
 */
package com.galdatix.jira.git.cluster.event;

import com.atlassian.jira.component.ComponentAccessor;
import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.jobs.JobScheduler;
import com.galdatix.jira.git.revisions.RevisionIndexer;

public class EventServiceManager {

	private final EventServiceFactory eventServiceFactory;
    private final AsyncTaskHelper asyncTaskHelper;
    private final JobScheduler jobScheduler;
    private final GlobalSettingsManager globalSettingsManager;
	private final ProjectMappingManager projectMappingManager;

    
	public EventServiceManager(EventServiceFactory eventServiceFactory, AsyncTaskHelper asyncTaskHelper,
                               JobScheduler jobScheduler, GlobalSettingsManager globalSettingsManager,
                               ProjectMappingManager projectMappingManager) {
		this.eventServiceFactory = eventServiceFactory;
        this.asyncTaskHelper = asyncTaskHelper;
        this.jobScheduler = jobScheduler;
        this.globalSettingsManager = globalSettingsManager;
        this.projectMappingManager = projectMappingManager;

    }

	/**
	 * With the no-op service this does nothing.
	 */
	public void unregisterDispatchers(){
        eventServiceFactory.getService().unregisterDispatchers();
    }
    
	public void registerDispatchers(){
        // These components are fetched from the OSGi container at call time, so they must be
        // available whenever this method runs; the collaborators passed to the constructor are
        // handed through unchanged.
        MultipleGitRepositoryManagerForClusterNode manager = 
                ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManagerForClusterNode.class);
        
        MultipleGitRepositoryManager multipleGitRepositoryManager = ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class);
        
        RevisionIndexer indexer = ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexer.class);

        ReindexTriggeredDispatcher reindexTriggeredDispatcher = new ReindexTriggeredDispatcher(manager, indexer);
        RepositoryRemovedDispatcher repositoryRemovedDispatcher = new RepositoryRemovedDispatcher(manager, indexer);
        RepositoryCreatedDispatcher repositoryCreatedDispatcher = new RepositoryCreatedDispatcher(manager, indexer);
        RepositoryUpdatedDispatcher repositoryUpdatedDispatcher = new RepositoryUpdatedDispatcher(manager, projectMappingManager);
        ResetRepositoryDispatcher resetRepositoryDispatcher = new ResetRepositoryDispatcher(multipleGitRepositoryManager, asyncTaskHelper);
        ConfigurationChangedDispatcher configurationChangedDispatcher = new ConfigurationChangedDispatcher(jobScheduler, globalSettingsManager);

        // The consumer stops at the first dispatcher whose type matches, but each of the six event
        // types appears here exactly once, so every type has exactly one handler and argument
        // order makes no difference.
        eventServiceFactory.getService().registerDispatchers(reindexTriggeredDispatcher,
                repositoryCreatedDispatcher, repositoryUpdatedDispatcher, repositoryRemovedDispatcher,
                resetRepositoryDispatcher, configurationChangedDispatcher);

    }
}
