// Stand-in for Jira's AvatarService: every user gets the host's default avatar path.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public class StubAvatarService implements AvatarService {
    public StubAvatarService() {
    }

    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        // remoteUser is ignored, and a null avatarUser throws here, while Jira returns a default
        // avatar.
        return URI.create("/secure/useravatar?size=small&ownerId=" + avatarUser.getKey());
    }
}
