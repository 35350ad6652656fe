// Stand-in for Jira's user object: one in-memory user, both the Jira user and its directory user.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public class StubApplicationUser implements ApplicationUser, User {
    private final Long id;
    private final String key;
    private final String username;
    private String displayName;
    private String emailAddress;
    /**
     * The password sits on the user object itself and checkPassword compares it directly, unlike
     * Jira's users, which carry no password; Jira checks passwords through its user directory.
     */
    private String password;
    private boolean active = true;

    public StubApplicationUser(Long id, String username, String displayName, String emailAddress, String password) {
        this.id = id;
        this.key = username.toLowerCase();
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.password = password;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean checkPassword(String candidate) {
        return active && password != null && password.equals(candidate);
    }

    public User getDirectoryUser() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubApplicationUser && key.equals(((StubApplicationUser) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return username;
    }
}
