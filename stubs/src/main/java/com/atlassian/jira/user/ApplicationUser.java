// Stand-in for Jira's ApplicationUser: a Jira user (key, name, display name, e-mail).
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

import java.security.Principal;

public interface ApplicationUser extends Principal {
    Long getId();

    String getKey();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    User getDirectoryUser();
}
