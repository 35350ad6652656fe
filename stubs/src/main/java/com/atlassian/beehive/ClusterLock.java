// Stand-in for com.atlassian.beehive.ClusterLock: a named lock shared by the nodes of a cluster.
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

public interface ClusterLock extends Lock {
}
