// Stand-in for Jira's ClusterManager implementation: a single node, not clustered unless the host/test says so.
package com.atlassian.jira.cluster;

/**
 * The node id is the system property "jira.node.id" when set, else "node1".
 */
public class StubClusterManager implements ClusterManager {

    private volatile boolean clustered;
    private volatile String nodeId;

    public StubClusterManager() {
        this.nodeId = System.getProperty("jira.node.id", "node1");
        this.clustered = false;
    }

    public void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public boolean isClustered() {
        return clustered;
    }

    @Override
    public String getNodeId() {
        // Gives a node id even when not clustered, while Jira gives null then.
        return nodeId;
    }
}
