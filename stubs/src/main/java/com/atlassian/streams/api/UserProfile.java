// Stand-in for com.atlassian.streams.api.UserProfile: the author of an activity.
package com.atlassian.streams.api;

import java.net.URI;

public class UserProfile {
    private final String username;
    private final String fullName;
    private final String email;
    private final URI profilePageUri;

    public UserProfile(String username, String fullName, String email, URI profilePageUri) {
        this.username = username;
        this.fullName = fullName;
        this.email = email;
        this.profilePageUri = profilePageUri;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public URI getProfilePageUri() {
        return profilePageUri;
    }

    @Override
    public String toString() {
        return username;
    }
}
