// Stand-in for an ActiveObjects failure: the database call behind an ActiveObjects method failed.
package com.atlassian.activeobjects.external;

public class ActiveObjectsException extends RuntimeException {
    public ActiveObjectsException(String message, Throwable cause) {
        super(message, cause);
    }
}
