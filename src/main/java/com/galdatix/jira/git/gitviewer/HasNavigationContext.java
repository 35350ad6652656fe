/*
 * Lets an implementer report its navigation context as a string.
 */
package com.galdatix.jira.git.gitviewer;

public interface HasNavigationContext {

    public String getNavigationContext();

}
