// Stand-in for Crowd's directory User: a user as the user directory sees it.
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal {
    String getDisplayName();

    String getEmailAddress();
}
