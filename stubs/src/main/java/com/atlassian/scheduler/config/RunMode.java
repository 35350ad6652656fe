// Stand-in for com.atlassian.scheduler.config.RunMode: run a job on one node of the cluster or on every node.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
