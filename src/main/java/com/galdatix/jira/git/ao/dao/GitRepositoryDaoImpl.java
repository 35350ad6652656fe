/*
 * Active Objects store for GitRepository entities. Every write path except the no-argument create
 * runs two steps before saving: normalizeIsTrackedFolder derives the tracked-folder flag from the
 * integration type, and clearWebLinking blanks the web-link format fields. A missing row comes
 * back from getById as a NullGitRepository, which update rejects and delete ignores;
 * getByDisplayName returns null instead.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.ao.model.NullGitRepository;
import com.galdatix.jira.git.exception.internal.InternalGitPluginErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class GitRepositoryDaoImpl implements GitRepositoryDao {

    private final ActiveObjects ao;

    public GitRepositoryDaoImpl(final ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public GitRepository getById(int id) {
        final GitRepository entity = ao.get(GitRepository.class, id);
        // Never returns null: an absent id yields a NullGitRepository that carries that id.
        return entity != null ? entity : new NullGitRepository(id);
    }

    @Override
    public List<GitRepository> getAll() {
        final GitRepository[] repositories = ao.find(GitRepository.class);

        return Arrays.asList(repositories);
    }
    @Override
    public GitRepository getByDisplayName(String displayName) {
        // Unlike getById, an unmatched display name gives null, and with several matches the first
        // streamed row wins.
        return GitRepositoryDaoImpl.this.fetchSingleByQuery(Query.select().where("DISPLAYNAME = ?", displayName));
    }

    @Override
    public void save(GitRepository gitRepository) {
        // Both steps run on the caller's entity before saving, so any web-link formats set on it
        // are discarded.
        normalizeIsTrackedFolder(gitRepository);
        clearWebLinking(gitRepository);
        gitRepository.save();
    }


    @Override
    public GitRepository create() {
        // Only the tracked-folder flag is set here, and with no integration type yet it is saved
        // as false.
        final GitRepository repository = this.ao.create(GitRepository.class);
        normalizeIsTrackedFolder(repository);
        repository.save();
        return repository;
    }

    @Override
    public GitRepository create(GProperties properties) {
        final GitRepository repository = this.ao.create(GitRepository.class);
        // Properties are copied first so the next two steps override them: the flag is recomputed
        // from the copied integration type, and copied link formats are cleared.
        GProperties.Util.fillEntityFromProperties(repository, properties);
        normalizeIsTrackedFolder(repository);
        clearWebLinking(repository);
        repository.save();
        return repository;
    }

    @Override
    public void update(int id, GProperties properties) throws InternalGitPluginErrorException {
        final GitRepository existent = this.getById(id);
        // A missing id is an error here rather than a silent no-op.
        if(null == existent || existent instanceof NullGitRepository) {
            throw new InternalGitPluginErrorException("Couldn't find repository: "+id);
        }
        GProperties.Util.fillEntityFromProperties(existent, properties);
        normalizeIsTrackedFolder(existent);
        clearWebLinking(existent);
        existent.save();
    }

    @Override
    public void delete(GitRepository gitRepository) {
        // A placeholder from getById has no row, so deleting one does nothing.
        if (gitRepository instanceof NullGitRepository) {
            return;
        }

        ao.delete(gitRepository);
    }


    private List<GitRepository> fetchByQuery(final Query query) {
        final List<GitRepository> result = new ArrayList<GitRepository>();

        // Collects streamed rows into a list, in the order the database returns them.
        ao.stream(GitRepository.class, query, new EntityStreamCallback<GitRepository, Integer>() {
            @Override
            public void onRowRead(final GitRepository repository) {
                result.add(repository);
            }
        });

        return result;
    }

    private GitRepository fetchSingleByQuery(final Query query) {
        final List<GitRepository> list = fetchByQuery(query);
        // The streamed row is used only for its id; the entity is then fetched again with ao.get
        // before it is returned.
        return list.size() > 0 ? ao.get(GitRepository.class, list.get(0).getID()) : null;
    }

    private void stream(final StreamCallback callback) {
        ao.stream(GitRepository.class, new EntityStreamCallback<GitRepository, Integer>() {
            @Override
            public void onRowRead(final GitRepository repository) {
                // Passes only each repository's id to the callback, not the entity.
                callback.call(repository.getID());
            }
        });
    }

    @Override
    public List<GitRepository> getByTrackedFolderId(int trackedFolderId) {
        Query query = Query.select().where("TRACKED_FOLDER_ID = ?", trackedFolderId);
        GitRepository[] repositories = ao.find(GitRepository.class, query);
        return Arrays.asList(repositories);
    }




    private void normalizeIsTrackedFolder(GitRepository entity) {
        // A null integration type saves trackedFolder as false and any non-null type saves true,
        // whatever value the caller set.
        if (entity.getIntegrationType() == null) {
            entity.setTrackedFolder(false);
        }else{
            entity.setTrackedFolder(true);
        }
    }

    private void clearWebLinking(GitRepository entity) {
        entity.setWebLinkType(null);
        entity.setChangesetFormat(null);
        entity.setFileAddedFormat(null);
        entity.setViewFormat(null);
        entity.setFileModifiedFormat(null);
        entity.setFileDeletedFormat(null);
        entity.setFileDeletedFormat(null);
        entity.setBranchLinkFormat(null);
    }
}
