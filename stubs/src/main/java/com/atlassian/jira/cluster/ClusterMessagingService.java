// Stand-in for Jira's ClusterMessagingService: sends short messages on named channels to the other nodes.
package com.atlassian.jira.cluster;

public interface ClusterMessagingService {

    void registerListener(String channel, ClusterMessageConsumer consumer);

    void unregisterListener(String channel, ClusterMessageConsumer consumer);

    void sendRemote(String channel, String message);
}
