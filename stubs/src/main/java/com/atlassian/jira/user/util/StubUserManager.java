// Stand-in for Jira's user store: the host's users, kept in memory.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.StubApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class StubUserManager implements UserManager {
    private static volatile StubUserManager instance;

    private final Map<String, StubApplicationUser> byKey = new LinkedHashMap<>();
    private long nextId = 10000;

    public StubUserManager() {
        instance = this;
    }

    /** The last created user store; static host helpers (UserUtils, ApplicationUsers) read it. */
    public static StubUserManager getInstance() {
        if (instance == null) {
            new StubUserManager();
        }
        return instance;
    }

    /**
     * Adding a name that matches an existing user apart from case replaces that user, since both
     * map to one key; Jira refuses to create a user whose name already exists.
     */
    public synchronized StubApplicationUser addUser(String username, String displayName, String email, String password) {
        StubApplicationUser user = new StubApplicationUser(nextId++, username, displayName, email, password);
        byKey.put(user.getKey(), user);
        return user;
    }

    public synchronized Collection<ApplicationUser> getAllApplicationUsers() {
        return new ArrayList<ApplicationUser>(byKey.values());
    }

    public synchronized Optional<ApplicationUser> getUserById(Long id) {
        for (StubApplicationUser user : byKey.values()) {
            if (user.getId().equals(id)) {
                return Optional.of(user);
            }
        }
        return Optional.empty();
    }

    public synchronized ApplicationUser getUserByKey(String key) {
        return key == null ? null : byKey.get(key.toLowerCase());
    }

    public synchronized ApplicationUser getUserByName(String username) {
        if (username == null) {
            return null;
        }
        for (StubApplicationUser user : byKey.values()) {
            if (user.getUsername().equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    /** The user when the name and password match an active user, else null. */
    public ApplicationUser authenticate(String username, String password) {
        ApplicationUser user = getUserByName(username);
        return user instanceof StubApplicationUser && ((StubApplicationUser) user).checkPassword(password) ? user : null;
    }
}
