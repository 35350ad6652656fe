// Stand-in for java-gitlab-api's TokenType: how a token is sent to a GitLab server.
package org.gitlab.api;

/**
 * Keeps only a header name and format, while the library's TokenType also names a query parameter
 * for the token.
 */
public enum TokenType {
    /** A personal access token, sent in the PRIVATE-TOKEN header. */
    PRIVATE_TOKEN("PRIVATE-TOKEN", "%s"),
    /** An OAuth access token, sent as a bearer token. */
    ACCESS_TOKEN("Authorization", "Bearer %s");

    private final String headerName;
    private final String headerFormat;

    TokenType(String headerName, String headerFormat) {
        this.headerName = headerName;
        this.headerFormat = headerFormat;
    }

    public String getTokenHeaderName() {
        return headerName;
    }

    public String getTokenHeaderFormat() {
        return headerFormat;
    }
}
