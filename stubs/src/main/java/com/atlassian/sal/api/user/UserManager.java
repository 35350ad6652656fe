// Stand-in for com.atlassian.sal.api.user.UserManager: the current user, password checks and admin checks.
package com.atlassian.sal.api.user;

public interface UserManager {
    String getRemoteUsername();

    boolean authenticate(String username, String password);

    boolean isAdmin(String username);

    boolean isSystemAdmin(String username);
}
