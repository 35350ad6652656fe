/*
 * Tags an integration API failure as coming from a Microsoft service; both constructors forward to
 * the parent, which supplies the default advice.
 */
package com.galdatix.jira.git.exception.external;

import javax.annotation.Nonnull;

public class WrappedMicrosoftAPIException extends WrappedIntegrationAPIException {
    public WrappedMicrosoftAPIException(@Nonnull Throwable ex) {
        super(ex);
    }

    public WrappedMicrosoftAPIException(@Nonnull Throwable ex, String advice) {
        super(ex, advice);
    }
}
