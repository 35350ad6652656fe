// Stand-in for Jira's AvatarService: the URL of a user's avatar.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public interface AvatarService {
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser);
}
