// Stand-in for Jira's IndexException: an index could not be read or written.
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {

    public IndexException() {
        super();
    }

    public IndexException(String message) {
        super(message);
    }

    public IndexException(Throwable cause) {
        super(cause);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
