/*
 * Links one project id to one repository id in table ProjectMapping. Both columns are indexed, so
 * lookups from either side use an index.
 */
package com.galdatix.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("ProjectMapping")
public interface ProjectMappingEntry
    extends Entity
{
    @Indexed
    public void setProjectId(Long projectId);
    public Long getProjectId();

    @Indexed
    public void setRepositoryId(Long repositoryId);
    public Long getRepositoryId();
}
