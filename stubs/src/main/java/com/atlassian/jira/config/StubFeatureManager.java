// Stand-in for Jira's FeatureManager implementation: a set of enabled flags, none at start.
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubFeatureManager implements FeatureManager {

    private final Set<String> enabled = ConcurrentHashMap.newKeySet();

    public StubFeatureManager() {
    }

    public void enable(String featureKey) {
        enabled.add(featureKey);
    }

    public void disable(String featureKey) {
        enabled.remove(featureKey);
    }

    @Override
    public boolean isEnabled(String featureKey) {
        return enabled.contains(featureKey);
    }

    @Override
    public boolean isEnabledForUser(ApplicationUser user, String featureKey) {
        // Ignores the user: flags enabled for single users, which Jira has, do not exist here.
        return isEnabled(featureKey);
    }
}
