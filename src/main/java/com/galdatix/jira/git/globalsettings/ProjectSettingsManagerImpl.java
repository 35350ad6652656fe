/*
 * Manages per-project settings rows through the DAO: it reads or creates a project's row, switches
 * one boolean field across all rows, and prunes rows that no longer matter. Project existence is
 * always checked against ProjectManager, and rows of projects it no longer knows are deleted as a
 * side effect of reading. setProjectsForBooleanField rewrites every stored row, then adds rows for
 * requested projects that had none. cleanup runs two passes: it first drops rows whose three tab
 * flags are none of them true, then drops rows of projects that no longer exist.
 */
package com.galdatix.jira.git.globalsettings;

import com.atlassian.jira.project.ProjectManager;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.ao.dao.ProjectSettingsDao;
import com.galdatix.jira.git.ao.dao.StreamCallback;
import com.galdatix.jira.git.ao.model.ProjectSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.java.ao.Query;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

public class ProjectSettingsManagerImpl implements ProjectSettingsManager {

    private static Logger log = Logger.getLogger(ProjectSettingsManagerImpl.class);

    private final ProjectSettingsDao dao;
    private final ProjectManager projectManager;

    public ProjectSettingsManagerImpl(ProjectSettingsDao dao, ProjectManager projectManager) {
        this.dao = dao;
        this.projectManager = projectManager;
    }

    /**
     * A read can write: an unknown project id gets a new row from dao.create. When several rows
     * exist for one project, only the first in the DAO's order is returned.
     */
    public ProjectSettings getSettingsOfProject(long projectId) {
        ProjectSettings[] existingEntries = dao.getByProjectId(projectId);
        if (existingEntries.length == 0) {
            return dao.create(projectId);
        } else {
            return existingEntries[0];
        }
    }


    public Collection<ProjectSettings> getProjectsForBooleanField(ProjectSettingsField field) {
        final ProjectSettings[] existingEntries = dao.getByField(field);
        final List<ProjectSettings> entriesList = new ArrayList<ProjectSettings>();
        for (final ProjectSettings entry : existingEntries) {
            // Rows of deleted projects are removed while the loop runs. The rows were already
            // fetched into an array, so deleting them does not disturb the iteration.
            if (projectManager.getProjectObj(entry.getProjectId()) == null) {
                // ignore this project and delete it
                removeSettingsForProject(entry.getProjectId());
            } else {
                entriesList.add(entry);
            }
        }

        return entriesList;
    }

    /**
     * The ids come back as a lazy view over the filtered list, not as a separate copy.
     */
    public Collection<Long> getProjectsIdsForBooleanField(ProjectSettingsField field) {
        return getProjectsIds(getProjectsForBooleanField(field));
    }


    public void setProjectsForBooleanField(ProjectSettingsField field, final Collection<Long> projectsIds) {
        // Copying into a set merges duplicate ids and gives fast lookups. It also lets the loop
        // strike off every id that already has a row.
        Set<Long> projectIdsSet = new HashSet<Long>(projectsIds);
        final ProjectSettings[] existingEntries = dao.list();
        for (final ProjectSettings entry : existingEntries) {
            // Every stored row is rewritten: the field becomes true if its project is in the input
            // and false otherwise. Example: with rows for 1 and 2 and input {2,3}, row 1 gets
            // false and row 2 gets true. Id 3 is left for the loop below. An empty input clears
            // the field on all rows.
            setBooleanField(entry, field, projectIdsSet.contains(entry.getProjectId()));
            projectIdsSet.remove(entry.getProjectId());
            entry.save();
        }
        // Only ids with no row are left here. Ids whose project does not exist are skipped without
        // any error.
        for (final Long projectId : projectIdsSet) {
            if (projectManager.getProjectObj(projectId) != null) {
                dao.create(projectId, field);
            }
        }
    }

    public void cleanup() {
        // Rows with no true flag are dropped before the orphan pass, so that pass has fewer rows
        // to read.
        cleanupZeroSettings();
        cleanupProjects();
    }

    private void cleanupZeroSettings() {
        final List<ProjectSettings> entriesToBeDeleted = new ArrayList<ProjectSettings>();
        // Matching rows are only collected inside the stream callback. They are deleted after the
        // stream has finished.
        dao.stream(Query.select(), new StreamCallback() {
            @Override
            public void call(Integer id) {
                final ProjectSettings entry = dao.get(id);
                if (entry == null) {
                    log.debug("cleanupZeroSettings().entryNotExists: id=" + id);
                    return;
                }
                // Boolean.TRUE.equals treats a null flag like false, so a row whose flags are all
                // null or false is deleted.
                if (!Boolean.TRUE.equals(entry.getShowCommitsIssueTab())
                        && !Boolean.TRUE.equals(entry.getShowCodeReviewIssueTab())
                        && !Boolean.TRUE.equals(entry.getShowRollUpIssueTab())
                ) {
                    log.debug("cleanupZeroSettings().onRowRead: projId=" + entry.getProjectId());
                    entriesToBeDeleted.add(entry);
                }
            }
        });


        for (final ProjectSettings entry : entriesToBeDeleted) {
            log.debug("cleanupZeroSettings().onDelete: projId=" + entry.getProjectId());
            dao.delete(entry);
        }
    }


    public void cleanupProjects() {
        // A set holds each project id once, so a project with several rows is looked up only once.
        final Set<Long> persistedProjects = new HashSet<Long>();
        dao.stream(Query.select(), new StreamCallback() {
            @Override
            public void call(Integer id) {
                final ProjectSettings entry = dao.get(id);
                log.debug("cleanupProjects().onRowRead: projId=" + entry.getProjectId());
                persistedProjects.add(entry.getProjectId());
            }
        });
        for (Long projectId : persistedProjects) {
            if (projectManager.getProjectObj(projectId) == null) {
                log.debug("cleanupProjects().deleteByProject: " + projectId);
                // This deletes all rows of that project, not just the row that was read.
                removeSettingsForProject(projectId);
            }
        }
    }

    @Override
    public void removeSettingsForProject(final Long projectId) {
        Query query = Query.select().where("PROJECT_ID = ?", projectId);
        // Each row matching PROJECT_ID is loaded by id and deleted inside the callback while the
        // stream is still running.
        dao.stream(query, new StreamCallback() {
            @Override
            public void call(Integer id) {
                ProjectSettings entry = dao.get(id);
                if (log.isDebugEnabled()) {
                    log.debug("removeSettingsForProject().onRowRead: projId=" + entry.getProjectId());
                }
                dao.delete(entry);
            }
        });
    }

    private void setBooleanField(ProjectSettings entry, ProjectSettingsField field, Boolean value) {
        try {
            // The property is set by reflection on the bean property named field.getName(). A name
            // with no writable property fails here. Checked exceptions come back out wrapped as
            // unchecked ones by Throwables.propagate.
            PropertyUtils.setProperty(entry, field.getName(), value);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    private Collection<Long> getProjectsIds(Collection<ProjectSettings> entries) {
        // Collections2.transform returns a live view over the entries. A null entry maps to a null
        // id.
        return Collections2.transform(entries, new Function<ProjectSettings, Long>() {
            @Override
            public Long apply(@Nullable ProjectSettings projectSettingsEntry) {
                return (projectSettingsEntry == null) ? null : projectSettingsEntry.getProjectId();
            }
        });
    }

}
