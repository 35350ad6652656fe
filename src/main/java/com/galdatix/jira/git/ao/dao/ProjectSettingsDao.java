/*
 * Storage contract for per-project settings: list all, look up by id, project or field, create for
 * a project with or without a field, delete, and stream the rows matching a caller's query to a
 * callback.
 */
package com.galdatix.jira.git.ao.dao;

import com.galdatix.jira.git.ao.model.ProjectSettings;
import com.galdatix.jira.git.globalsettings.ProjectSettingsField;

import net.java.ao.Query;

public interface ProjectSettingsDao {
    ProjectSettings[] list();

    ProjectSettings get(Integer id);

    ProjectSettings[] getByProjectId(long projectId);

    ProjectSettings[] getByField(ProjectSettingsField field);

    ProjectSettings create(final long projectId);

    ProjectSettings create(final long projectId, final ProjectSettingsField field);

    void delete(final ProjectSettings settings);

    void stream(final Query query, final StreamCallback callback);
}
