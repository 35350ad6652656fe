/*
 * Immutable value describing the author of a commit or comment: all six fields are final and set
 * once by the constructor, and toString renders the author as one line of text.
 */
package com.alnodex.common.bean;

import javax.annotation.Nullable;

/**
 * Who wrote a commit or a comment: a Jira user when one matches (with user name, avatar and
 * profile link), otherwise just the Git author's name and e-mail.
 */
public class AuthorInfo {

    private final boolean jiraUser;
    @Nullable
    private final String displayName;
    @Nullable
    private final String userName;
    @Nullable
    private final String avatarUrl;
    @Nullable
    private final String profileUrl;
    @Nullable
    private final String email;

    /**
     * Stores the values as given: nothing here ties userName, avatarUrl or profileUrl to jiraUser,
     * so the caller decides which fields are filled.
     */
    public AuthorInfo(boolean jiraUser, @Nullable String displayName, @Nullable String userName,
                      @Nullable String avatarUrl, @Nullable String profileUrl, @Nullable String email) {
        this.jiraUser = jiraUser;
        this.displayName = displayName;
        this.userName = userName;
        this.avatarUrl = avatarUrl;
        this.profileUrl = profileUrl;
        this.email = email;
    }

    public boolean isJiraUser() {
        return jiraUser;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Nullable
    public String getProfileUrl() {
        return profileUrl;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // The e-mail part is left out when email is null, so the text is either the display name
        // alone or "displayName <email>".
        return displayName + (email == null ? "" : " <" + email + ">");
    }
}
