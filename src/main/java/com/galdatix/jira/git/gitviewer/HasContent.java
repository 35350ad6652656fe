/*
 * Lets an implementer report its content class as a string.
 */
package com.galdatix.jira.git.gitviewer;

public interface HasContent {

    public String getContentClass();

}
