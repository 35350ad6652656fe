/*
 * Chooses the event service lazily: the cluster-messaging service when the instance runs
 * clustered, otherwise the no-op service.
 */
package com.galdatix.jira.git.cluster.event;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessagingService;

public class EventServiceFactory{

    private final ClusterMessagingService clusterMessagingService;
    private final ClusterManager clusterManager;
    
    private volatile EventService service = null;
    
    public EventServiceFactory(ClusterMessagingService clusterMessagingService, ClusterManager clusterManager){
        this.clusterMessagingService = clusterMessagingService;
        this.clusterManager = clusterManager;
    }

    
    public EventService getService(){
        // The choice is made on the first call and then kept, so a later change in clustering
        // state is not picked up.
        if(null == service){
            service = clusterManager.isClustered()
                    ? new ClusterEventService(clusterMessagingService)
                    : new DummyEventService();
        }
        return service;
    }
}
