/*
 * Upgrade task for model version 4 that clears the origin of each repository whose tracked folder
 * has an internal integration type. Internal types are the IntegrationType values whose isExternal
 * is false, collected once into a set of names when the class loads. The upgrade walks every
 * repository and resolves its tracked folder's type through a per-run cache, filled on a miss
 * through getById. It saves only the repositories it changes.
 */
package com.galdatix.jira.git.ao.upgrade.v4;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.integration.IntegrationType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Migration patch to set GitRepository.origin=NULL in case when it was a nested tracked folder
 */
public class GitRepositoryUpgradeV4 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = Logger.getLogger(GitRepositoryUpgradeV4.class);
    /**
     * Built once in a static initializer from IntegrationType.values(), holding the name() of each
     * non-external type.
     */
    private static final Set<String> TRACKED_FOLDER_TYPES = getInternalIntegrationTypes();

    /**
     * Maps a tracked folder id to that folder's integration type, and is reset at the start of
     * each upgrade so a reused instance reads fresh data.
     */
    private Map<Integer, IntegrationType> cachedRepositoriesInfo = new HashMap<>();

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("4");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is " + current.toString());

        ao.migrate(GitRepository.class);

        long totalCount = 0;
        GitRepository [] repositories = ao.find(GitRepository.class);
        GitRepository trackedFolder = null;
        cachedRepositoriesInfo = new HashMap<>();

        for (GitRepository repository : repositories) {
            if (repository != null) {
                Integer trackedFolderId = repository.getTrackedFolderId();
                IntegrationType trackedFolderIntegrationType = null;

                if (trackedFolderId != null) {
                    // A null result stands both for an id not seen yet and for a folder whose type
                    // is null, so folders with a null type are loaded again each time.
                    trackedFolderIntegrationType = cachedRepositoriesInfo.get(trackedFolderId);

                    if (trackedFolderIntegrationType == null) {
                        trackedFolder = getById(ao, trackedFolderId);

                        if (trackedFolder == null) {
                            // A tracked folder id that resolves to no row skips this repository
                            // without change.
                            continue;
                        }

                        trackedFolderIntegrationType = trackedFolder.getIntegrationType();
                        cachedRepositoriesInfo.put(trackedFolderId, trackedFolderIntegrationType);
                    }

                    if (trackedFolderIntegrationType != null
                            && TRACKED_FOLDER_TYPES.contains(trackedFolderIntegrationType.name().toUpperCase())) {
                        repository.setOrigin(null);
                        repository.save();
                        // Only repositories whose origin was cleared and saved are counted.
                        totalCount++;
                    }
                }
            }
        }
        _log.info("Migration finished. Successful patched entities: " + totalCount);
    }

    /**
     * Collects the name of each IntegrationType whose isExternal returns false.
     */
    private static Set<String> getInternalIntegrationTypes() {
        final Set<String> result = new HashSet<>();

        IntegrationType[] types = IntegrationType.values();
        boolean external;
        for (IntegrationType type : types) {
            external = type.isExternal();
            if (!external) {
                result.add(type.name());
            }
        }

        return result;
    }

    /**
     * Loads a tracked folder by primary key, and upgrade treats a null result as a missing folder.
     */
    public GitRepository getById(ActiveObjects ao, int id) {
        GitRepository entity = ao.get(GitRepository.class, id);
        return entity != null ? entity : null;
    }
}
