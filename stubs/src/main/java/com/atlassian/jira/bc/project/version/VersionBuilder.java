// Stand-in for Jira's VersionBuilder: present so that loading it by name succeeds.
package com.atlassian.jira.bc.project.version;

public class VersionBuilder {
}
