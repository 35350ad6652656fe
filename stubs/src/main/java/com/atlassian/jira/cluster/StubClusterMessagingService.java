// Stand-in for Jira's ClusterMessagingService implementation: nodes in one JVM, each message reaches the consumers of the other nodes.
package com.atlassian.jira.cluster;

import org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every instance is one node (its ClusterManager's node id). sendRemote hands the message, right
 * away on the caller's thread, to the consumers registered for the channel on every other
 * instance of this JVM; with one node nobody receives it. {@link #deliver} hands a message to this
 * node's own consumers, as if another node had sent it.
 */
public class StubClusterMessagingService implements ClusterMessagingService {

    private static final Logger log = Logger.getLogger(StubClusterMessagingService.class);

    private static final List<StubClusterMessagingService> NODES = new CopyOnWriteArrayList<StubClusterMessagingService>();

    private final ClusterManager clusterManager;
    private final Map<String, List<ClusterMessageConsumer>> consumers = new ConcurrentHashMap<String, List<ClusterMessageConsumer>>();

    public StubClusterMessagingService(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
        NODES.add(this);
    }

    /** Takes this node out of the JVM's set of nodes (host shutdown). */
    public void close() {
        NODES.remove(this);
        consumers.clear();
    }

    @Override
    public void registerListener(String channel, ClusterMessageConsumer consumer) {
        consumers.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<ClusterMessageConsumer>()).add(consumer);
    }

    @Override
    public void unregisterListener(String channel, ClusterMessageConsumer consumer) {
        List<ClusterMessageConsumer> list = consumers.get(channel);
        if (list != null) {
            list.remove(consumer);
        }
    }

    @Override
    public void sendRemote(String channel, String message) {
        String sender = clusterManager.getNodeId();
        for (StubClusterMessagingService node : NODES) {
            // A node whose id equals the sender's gets nothing, so two instances left at the
            // default id never hear each other.
            if (node != this && !sender.equals(node.clusterManager.getNodeId())) {
                node.deliver(channel, message, sender);
            }
        }
    }

    /** Gives the message to the consumers registered on this node for the channel. */
    public void deliver(String channel, String message, String senderId) {
        List<ClusterMessageConsumer> list = consumers.get(channel);
        if (list == null) {
            return;
        }
        for (ClusterMessageConsumer consumer : list) {
            try {
                consumer.receive(channel, message, senderId);
            } catch (RuntimeException e) {
                log.error("Cluster message consumer failed on channel " + channel, e);
            }
        }
    }
}
