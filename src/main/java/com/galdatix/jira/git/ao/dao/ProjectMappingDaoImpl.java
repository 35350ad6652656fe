/*
 * Active Objects store for project mapping entries, each pairing a project id with a repository
 * id. Lookups return raw entity arrays from ao.find rather than lists. Creation sets both ids on a
 * fresh entity and saves it, and streaming reports only entry ids to the caller's callback.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.galdatix.jira.git.ao.model.ProjectMappingEntry;

import java.util.Set;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class ProjectMappingDaoImpl implements ProjectMappingDao {
    private final ActiveObjects ao;

    public ProjectMappingDaoImpl(final ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public ProjectMappingEntry get(Integer id) {
        return ao.get(ProjectMappingEntry.class, id);
    }

    @Override
    public ProjectMappingEntry[] getByProjectIds(Set<Long> projectIds) {
        // an empty IN () list is not valid SQL
        if (projectIds.isEmpty()) {
            return new ProjectMappingEntry[0];
        }

        final Query query;

        // Above 1000 ids the query uses OR-ed PROJECT_ID = ? tests instead of one IN list. With
        // 1000 or fewer, ids 5, 7 and 9 produce PROJECT_ID IN (?, ?, ?), bound in set iteration
        // order.
        if (projectIds.size() > 1000) {
            final String placeholder = Joiner.on(" OR ").join(Iterables.transform(projectIds, Functions.constant("PROJECT_ID = ?")));
            query = Query.select().where(placeholder, projectIds.toArray());
        } else {
            final String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(projectIds, Functions.constant("?")));
            query = Query.select().where("PROJECT_ID IN (" + placeholderCommaList + ")", projectIds.toArray());
        }

        return ao.find(ProjectMappingEntry.class, query);
    }

    @Override
    public ProjectMappingEntry[] getByRepositoryId(int repositoryId) {
        final Query query = Query.select().where("REPOSITORY_ID = ?", repositoryId);
        return ao.find(ProjectMappingEntry.class, query);
    }

    @Override
    public ProjectMappingEntry[] getByProjectId(Long projectId) {
        final Query query = Query.select().where("PROJECT_ID = ?", projectId);
        return ao.find(ProjectMappingEntry.class, query);
    }

    @Override
    public void create(final Integer repositoryId, final Long projectId) {
        final ProjectMappingEntry entry = ao.create(ProjectMappingEntry.class);

        entry.setProjectId(projectId);
        // The repository id is unboxed and widened to long for the column, so a null repositoryId
        // throws a NullPointerException here.
        entry.setRepositoryId((long) repositoryId.intValue());

        entry.save();
    }

    @Override
    public void delete(final ProjectMappingEntry... entries) {
        // Varargs let callers delete several entries in one call.
        ao.delete(entries);
    }

    @Override
    public void stream(final StreamCallback callback) {
        // An unrestricted select, so every mapping entry is visited.
        final Query query = Query.select();

        ao.stream(ProjectMappingEntry.class, query, new EntityStreamCallback<ProjectMappingEntry, Integer>() {
            @Override
            public void onRowRead(final ProjectMappingEntry projectMappingEntry) {
                callback.call(projectMappingEntry.getID());
            }
        });


    }
}
