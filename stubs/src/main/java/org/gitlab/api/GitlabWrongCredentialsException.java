// Stand-in for the GitLab client's GitlabWrongCredentialsException: the server refused the user name and password.
package org.gitlab.api;

import java.io.IOException;

public class GitlabWrongCredentialsException extends IOException {

    public GitlabWrongCredentialsException(String message) {
        super(message);
    }
}
