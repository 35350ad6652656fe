/*
 * Holds per-project issue-tab switches in table ProjectSettings, keyed by a project id with no
 * index or unique constraint. The three flags are boxed, so an unset column reads as null.
 */
package com.galdatix.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("ProjectSettings")
public interface ProjectSettings
    extends Entity
{
    public void setProjectId(Long projectId);
    public Long getProjectId();

    public void setShowCodeReviewIssueTab(Boolean show);
    public Boolean getShowCodeReviewIssueTab();

    public void setShowCommitsIssueTab(Boolean show);
    public Boolean getShowCommitsIssueTab();

    public void setShowRollUpIssueTab(Boolean show);
    public Boolean getShowRollUpIssueTab();
}
