// Stand-in for Jira's ClusterManager: whether Jira runs as a cluster, and this node's id.
package com.atlassian.jira.cluster;

public interface ClusterManager {

    boolean isClustered();

    String getNodeId();
}
