// Stand-in for Jira's VersionService: only the result types the add-on names.
package com.atlassian.jira.bc.project.version;

public interface VersionService {
    /** A project's versions. */
    class VersionsResult {
    }

    /** A checked version builder, ready to create. */
    class VersionBuilderValidationResult {
    }
}
