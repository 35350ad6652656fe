// Stand-in for Jira's ApplicationRoleManager: present so that loading it by name succeeds.
package com.atlassian.jira.application;

public interface ApplicationRoleManager {
}
