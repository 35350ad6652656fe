// Stand-in for Jira's ClusterMessageConsumer: receives the messages of a channel sent by other nodes.
package com.atlassian.jira.cluster;

public interface ClusterMessageConsumer {

    void receive(String channel, String message, String senderId);
}
