// Stand-in for com.atlassian.core.exception.InfrastructureException: unchecked exception for infrastructure failures.
package com.atlassian.core.exception;

public class InfrastructureException extends RuntimeException {
    public InfrastructureException(String message) {
        super(message);
    }

    public InfrastructureException(Throwable cause) {
        super(cause);
    }

    public InfrastructureException(String message, Throwable cause) {
        super(message, cause);
    }
}
