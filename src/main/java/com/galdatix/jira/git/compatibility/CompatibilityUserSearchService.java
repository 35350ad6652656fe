/*
 * Finds users across versions. From version 7 on it builds UserSearchParams and calls the user
 * search service, which it loads by class name and fetches from ComponentAccessor; before that it
 * filters the user manager's full list in memory. findAllUsers lets reflection failures escape,
 * while findUsersWithPredicate logs them and returns an empty list.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserFilter;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.base.Predicate;
import com.galdatix.jira.git.utils.JiraUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CompatibilityUserSearchService {

    private static Logger log = Logger.getLogger(CompatibilityUserSearchService.class);

    private final UserManager userManager;
    private final boolean isJira7;


    public CompatibilityUserSearchService(UserManager userManager,
            JiraUtils jiraUtils) {
        this.userManager = userManager;
        this.isJira7 = jiraUtils.isVersionGreaterOrEqualsThan(7);
    }
    public Collection<ApplicationUser> findAllUsers() throws Exception
    {
        // Before version 7 no search service is used, and every user the manager returns is
        // listed.
        return isJira7
            ? findUsersByParamsJIRA7(new UserSearchParams(true, true, false))
            : userManager.getAllApplicationUsers(); 
    }
    
    public Collection<ApplicationUser> findUsersWithPredicate(Predicate<User> predicate, Integer maxResults)
    {

        if (isJira7) {
            Class<?> clazzUserSearchParams;
            Constructor ctorUserSearchParams;
            UserSearchParams userSearchParams;

            try {
                clazzUserSearchParams = UserSearchParams.class;
                // The eight-argument constructor is found by reflection, so the parameter list
                // must match exactly or the lookup throws and the catch returns an empty list.
                ctorUserSearchParams = clazzUserSearchParams.getDeclaredConstructor(boolean.class, 
                boolean.class, boolean.class, boolean.class, UserFilter.class, Set.class, 
                Predicate.class, Integer.class);

                // The predicate and maxResults are forwarded unchanged; the other arguments are
                // fixed values.
                userSearchParams = (UserSearchParams) ctorUserSearchParams
                        .newInstance(true, true, false, false, new UserFilter(false, null, null), 
                        null, predicate, maxResults);

                return findUsersByParamsJIRA7(userSearchParams);

            } catch (Exception e) {
                log.error("Error finding users with predicate", e);
                // Collections.EMPTY_LIST is immutable and shared, so callers must not add to the
                // result.
                return Collections.EMPTY_LIST;
            }
        } else {
            List<ApplicationUser> result = new ArrayList<>(); 
            // A null maxResults means no limit, and zero or below skips the scan and returns an
            // empty list. With maxResults 2 and matches at the 3rd and 7th users, the loop stops
            // after adding the 7th.
            if (maxResults == null || maxResults > 0) {
                for (ApplicationUser user : userManager.getAllApplicationUsers()) {
                    // The predicate tests each user's directory user, since it is typed on User.
                    if (predicate.apply(user.getDirectoryUser())) {
                        result.add(user);
                        if (maxResults != null && maxResults <= result.size()) {
                            break;
                        }
                    }
                }
            }
            return result;
        }
    }

    private Collection<ApplicationUser> findUsersByParamsJIRA7(UserSearchParams userSearchParams)
            throws Exception
    {

        // Loaded by name, so this class holds no compile-time reference to the search service
        // type.
        Class clazzUserSearchService = Class.forName("com.atlassian.jira.bc.user.search.UserSearchService");
        Object userSearchService = ComponentAccessor.getComponent(clazzUserSearchService);

        Method methodFindUsers = clazzUserSearchService.getDeclaredMethod("findUsers",
                String.class, UserSearchParams.class);

        // An empty query string is passed with the params, and any exception from the lookup or
        // invoke goes to the caller.
        List<ApplicationUser> resultUserList = (List<ApplicationUser>) methodFindUsers
                .invoke(userSearchService, "", userSearchParams);

        return resultUserList;

    }

}
