/*
 * Wraps a user that may arrive as either Jira user type and converts it on request.
 * getApplicationUser and getDirectoryUser return the stored object when it already has the asked
 * type and convert it otherwise. Null stands for anonymous and gives null from every getter.
 */
package com.galdatix.jira.git.users;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;

import java.security.Principal;

/**
 * Holds a user as Jira hands it over, a Jira user (ApplicationUser) or a directory user (User),
 * and gives it in either form, for calls whose user parameter type depends on the Jira version.
 */
public class JiraUserWrapper {

    /**
     * Kept as a Principal so that either user type fits and getName needs no conversion.
     */
    private final Principal user;

    /**
     * @param user an ApplicationUser, a directory User, or null (anonymous)
     */
    public JiraUserWrapper(Principal user) {
        this.user = user;
    }

    public JiraUserWrapper(ApplicationUser user) {
        this.user = user;
    }

    /**
     * The user as a Jira user, or null for anonymous.
     */
    public ApplicationUser getApplicationUser() {
        if (user == null) {
            return null;
        }
        // A Principal of neither type gives null here and in getDirectoryUser, though getName
        // still returns its name.
        if (user instanceof ApplicationUser) {
            return (ApplicationUser) user;
        }
        if (user instanceof User) {
            // The directory user is converted on each call; nothing is cached.
            return ApplicationUsers.from((User) user);
        }
        return null;
    }

    /**
     * The user as a directory user, or null for anonymous.
     */
    public User getDirectoryUser() {
        if (user == null) {
            return null;
        }
        if (user instanceof User) {
            return (User) user;
        }
        if (user instanceof ApplicationUser) {
            return ((ApplicationUser) user).getDirectoryUser();
        }
        return null;
    }

    /**
     * The user name, or null for anonymous.
     */
    public String getName() {
        return user == null ? null : user.getName();
    }
}
