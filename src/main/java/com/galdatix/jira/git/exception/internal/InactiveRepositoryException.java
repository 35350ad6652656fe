/*
 * Checked marker exception for an inactive repository; it carries no data.
 */
package com.galdatix.jira.git.exception.internal;

public class InactiveRepositoryException extends Exception {}
