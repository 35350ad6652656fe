// Stand-in for com.atlassian.beehive.ClusterLockService: hands out cluster locks by name.
package com.atlassian.beehive;

public interface ClusterLockService {
    ClusterLock getLockForName(String lockName);
}
