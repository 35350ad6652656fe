/*
 * Fetches the status collection from the constants service on behalf of the current user, choosing
 * at runtime which of two user types to pass to getAllStatuses based on the version check against
 * 7. The method is looked up and invoked by reflection on every call, and the statuses are
 * unwrapped from the returned ServiceOutcome. Any failure is logged and null is returned instead
 * of a collection.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.config.ConstantsService;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.users.JiraUserWrapper;
import com.galdatix.jira.git.utils.JiraUtils;

import java.lang.reflect.Method;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class CompatibilityConstantsService {

    private static final Logger log = LoggerFactory.getLogger(CompatibilityConstantsService.class);

    private final ConstantsService statusService;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final JiraUtils jiraUtils;
    

    public CompatibilityConstantsService(ConstantsService statusService,
            GitPluginPermissionManager gitPluginPermissionManager,
            JiraUtils jiraUtils) {
        this.statusService = statusService;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.jiraUtils = jiraUtils;
    }

    public Collection<Status> getAllStatuses() {

        try {
            JiraUserWrapper currentUser = new JiraUserWrapper(gitPluginPermissionManager.getCurrentUser());
            boolean isJira7 = jiraUtils.isVersionGreaterOrEqualsThan(7);

            // getDeclaredMethod sees only methods declared by the service's runtime class itself,
            // so an implementation that only inherits getAllStatuses makes the lookup throw and
            // the call end in the catch below.
            Method getAllStatuses =
                    statusService.getClass().getDeclaredMethod("getAllStatuses",
                            isJira7 ? ApplicationUser.class : User.class);

            ServiceOutcome<Collection<Status>> outcome =
                    (ServiceOutcome<Collection<Status>>) getAllStatuses
                            .invoke(
                                    statusService,
                                    isJira7 ? currentUser.getApplicationUser() : currentUser
                                            .getDirectoryUser());
            return outcome.getReturnedValue();

        } catch (Exception e) {
            log.error("Can't get statuses", e);
            // Callers get null, not an empty collection, when anything fails.
            return null;
        }
    }
}
