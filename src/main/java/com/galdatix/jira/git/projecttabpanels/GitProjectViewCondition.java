/*
 * Web condition that shows the project-centric Git view only when the plugin is licensed and
 * project-centric navigation is in effect for the current user. The static shouldDisplay holds the
 * navigation test, and GitProjectTabPanel hides its classic tab whenever that test is true, so
 * only one of the two views shows commits.
 */
package com.galdatix.jira.git.projecttabpanels;

import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.licensing.LicensingUtils;

import java.util.Map;

public class GitProjectViewCondition implements Condition {
    private final FeatureManager featureManager;
    private final PluginLicenseManager licenseManager;

    public GitProjectViewCondition(FeatureManager featureManager, PluginLicenseManager licenseManager) {
        this.featureManager = featureManager;
        this.licenseManager = licenseManager;
    }

    public void init(Map<String, String> map) throws PluginParseException {
    }

    /**
     * Navigation counts as project-centric unless the named Disabled feature flag is on for this
     * user.
     */
    public static boolean shouldDisplay(ApplicationUser user, FeatureManager featureManager) {
        return !featureManager.isEnabledForUser(user, "com.atlassian.jira.projects.ProjectCentricNavigation.Disabled");
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        final Object userObj = context.get("user");
    
        // The license is checked first, so an unlicensed plugin never consults the feature flag.
        // The user comes from the context's user entry and may be null.
        return LicensingUtils.isLicensed(licenseManager)
            && shouldDisplay((ApplicationUser)userObj, featureManager);
    }
}
