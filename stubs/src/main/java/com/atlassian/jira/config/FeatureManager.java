// Stand-in for Jira's FeatureManager: feature flags, per instance and per user.
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

public interface FeatureManager {

    boolean isEnabled(String featureKey);

    boolean isEnabledForUser(ApplicationUser user, String featureKey);
}
