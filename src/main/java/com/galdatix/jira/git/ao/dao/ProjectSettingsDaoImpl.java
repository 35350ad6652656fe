/*
 * Stores and queries per-project settings rows through ActiveObjects, looking them up by id, by
 * project, or by whichever boolean setting is switched on. Both create methods reset the two
 * issue-tab flags to false, then set the project id. The field-based variant also switches one
 * named property on before the single save. getByField builds a column name from the same field
 * name that setBooleanField uses as a bean property, so the two match only while the entity's
 * columns are the upper-underscore form of its property names. stream hands the caller each row's
 * id rather than the entity.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.CaseFormat;
import com.google.common.base.Throwables;
import com.galdatix.jira.git.ao.model.ProjectSettings;
import com.galdatix.jira.git.globalsettings.ProjectSettingsField;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.beanutils.PropertyUtils;

public class ProjectSettingsDaoImpl implements ProjectSettingsDao
{
    private final ActiveObjects ao;

    public ProjectSettingsDaoImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public ProjectSettings[] list()
    {
        Query query = Query.select();

        return ao.find(ProjectSettings.class, query);
    }

    @Override
    public ProjectSettings get(Integer id)
    {
        return ao.get(ProjectSettings.class, id);
    }

    @Override
    public ProjectSettings[] getByProjectId(long projectId)
    {
        Query query = Query.select().where("PROJECT_ID = ?", projectId);

        return ao.find(ProjectSettings.class, query);
    }

    @Override
    public ProjectSettings[] getByField(ProjectSettingsField field)
    {
        // The column comes from the field name, so a field named showCommitsIssueTab gives
        // "SHOW_COMMITS_ISSUE_TAB = ?" bound to true, and only rows with that flag on are
        // returned.
        Query query = Query.select().where(getTableFieldName(field) + " = ?", true);
        return ao.find(ProjectSettings.class, query);
    }

    @Override
    public ProjectSettings create(long projectId)
    {
        ProjectSettings entry = ao.create(ProjectSettings.class);
        // Defaults go in before anything else, so no stored row is left with the two tab flags
        // unset.
        fillDefaults(entry);
        entry.setProjectId(projectId);
        entry.save();

        return entry;
    }

    @Override
    public ProjectSettings create(long projectId, ProjectSettingsField field)
    {
        ProjectSettings entry = ao.create(ProjectSettings.class);
        fillDefaults(entry);
        entry.setProjectId(projectId);
        // This runs after fillDefaults, so a field naming one of the two defaulted flags ends up
        // true instead of being reset to false.
        setBooleanField(entry, field, true);
        entry.save();

        return entry;
    }

    @Override
    public void delete(ProjectSettings projectSettings)
    {
        ao.delete(projectSettings);
    }

    @Override
    public void stream(Query query, final StreamCallback callback)
    {
        // Only the id of each streamed row reaches the callback, so a caller that needs the entity
        // must load it again with get.
        ao.stream(ProjectSettings.class, query, new EntityStreamCallback<ProjectSettings, Integer>()
        {
            @Override
            public void onRowRead(ProjectSettings projectSettingsEntry)
            {
                callback.call(projectSettingsEntry.getID());
            }
        });
    }

    private void fillDefaults(ProjectSettings entry)
    {
        entry.setShowCodeReviewIssueTab(false);
        entry.setShowCommitsIssueTab(false);
    }

    // Maps a camelCase field name to its UPPER_UNDERSCORE column name
    private static String getTableFieldName(ProjectSettingsField field)
    {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, field.getName());
    }

    private void setBooleanField (ProjectSettings entry, ProjectSettingsField field, Boolean value)
    {
        try {
            // PropertyUtils finds the setter by the field's name, so a name with no matching
            // writable property fails here rather than being ignored.
            PropertyUtils.setProperty(entry, field.getName(), value);
        } catch (Exception e)
        {
            // The reflection call throws checked exceptions, and Throwables.propagate rethrows
            // them unchecked so the interface signature stays clean.
            throw Throwables.propagate(e);
        }
    }
}
