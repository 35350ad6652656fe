/*
 * Hands out named cluster-wide locks by passing each lookup straight to the injected
 * ClusterLockService, with no caching or state of its own.
 */
package com.galdatix.jira.git.cluster;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

public class ClusterLockManager {

	private final ClusterLockService lockService;
	
	
	public ClusterLockManager(ClusterLockService lockService) {
		this.lockService = lockService;
	}

    public ClusterLock getLock(String name) {
		return lockService.getLockForName(name);
	}

}
