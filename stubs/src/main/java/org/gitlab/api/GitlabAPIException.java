// Stand-in for java-gitlab-api's GitlabAPIException: an HTTP error answer of a GitLab server, its body as message.
package org.gitlab.api;

import java.io.IOException;

public class GitlabAPIException extends IOException {

    private final int responseCode;

    public GitlabAPIException(String message, Integer responseCode, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode == null ? 0 : responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
