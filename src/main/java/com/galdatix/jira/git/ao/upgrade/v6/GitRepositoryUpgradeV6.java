/*
 * Upgrade to model version 6 that fills in missing merge-request and branch link formats on
 * repositories that belong to a tracked folder. For each such row with an empty format, it finds
 * the integration type of the parent folder row, caching it per folder ID in a field. It then asks
 * ExternalServiceFactoryImpl.buildWebLinking for a ViewLinkFormat built from that type and the
 * row's origin, and fills only the empty fields from it, so formats already set are kept. Errors
 * are caught and logged at info level per row and for the whole run instead of being thrown out of
 * upgrade.
 */
package com.galdatix.jira.git.ao.upgrade.v6;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.integration.ExternalServiceFactoryImpl;
import com.galdatix.jira.git.integration.IntegrationPropertiesHolder;
import com.galdatix.jira.git.integration.IntegrationPropertiesHolderImpl;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;
import com.galdatix.jira.git.weblinks.WebLinkTypeManager;
import com.galdatix.jira.git.weblinks.WebLinkTypeManagerImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GitRepositoryUpgradeV6 implements ActiveObjectsUpgradeTask  {

    /**
     * Protected so the version-8 subclass can write through the same logger.
     */
    protected static final Logger _log = Logger.getLogger(GitRepositoryUpgradeV6.class);

    /**
     * Integration type of each tracked folder, keyed by folder ID, filled by
     * getIntegrationTypeFromCache.
     */
    private Map<Integer, IntegrationType> cachedRepositoriesInfo = new HashMap<Integer, IntegrationType>();

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("6");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        try {
            _log.info("Started migration patch V6. Current version in database is " + current.toString());

            final WebLinkTypeManager webLinkTypeManager = new WebLinkTypeManagerImpl();
            final IntegrationPropertiesHolder integrationPropertiesHolder = new IntegrationPropertiesHolderImpl();
            ao.migrate(GitRepository.class);
            long count = 0;
            String origin = null;
            IntegrationType trackedFolderIntegrationType = null;

            // Reset at the start of every run so types cached by an earlier run on the same
            // instance are not reused.
            cachedRepositoriesInfo = new HashMap<Integer, IntegrationType>();
            for (GitRepository repository : ao.find(GitRepository.class)) {
                if (repository != null) {
                    Integer trackedFolderId = repository.getTrackedFolderId();
                    // Top-level rows (null trackedFolderId) and rows whose two formats are both
                    // already set are skipped.
                    if (trackedFolderId != null && (StringUtils.isEmpty(repository.getMergeRequestFormat()) || StringUtils.isEmpty(repository.getBranchLinkFormat()))) {
                        _log.info("processing repository [repoId]=" + repository.getID());

                        origin = repository.getOrigin();
                        // Example: three rows under folder 12 cause one ao.get for 12, and the
                        // other two read the cache.
                        trackedFolderIntegrationType = getIntegrationTypeFromCache(ao, trackedFolderId);
                        if (origin == null) {
                            _log.info("Origin is null. Can't set mergeRequestFormat for repository [repoId]=" + repository.getID());
                        }
                        else if (trackedFolderIntegrationType == null) {
                            _log.info("TrackedFolderIntegrationType = null. Can't set mergeRequestFormat for repository [repoId]=" + repository.getID());
                        } else {
                            // This inner catch keeps one failing row from stopping the rest of the
                            // loop.
                            try {
                                final ViewLinkFormat viewLinkFormat = ExternalServiceFactoryImpl.buildWebLinking(trackedFolderIntegrationType, origin, integrationPropertiesHolder, webLinkTypeManager);

                                // When buildWebLinking returns null, the row is neither saved nor
                                // counted.
                                if (viewLinkFormat != null) {
                                    if (StringUtils.isEmpty(repository.getMergeRequestFormat())) {
                                        repository.setMergeRequestFormat(viewLinkFormat.getMergeRequestFormat());
                                    }
                                    if (StringUtils.isEmpty(repository.getBranchLinkFormat())) {
                                        repository.setBranchLinkFormat(viewLinkFormat.getBranchLinkFormat());
                                    }

                                    repository.save();
                                    count++;
                                }
                            } catch (Throwable ex) {
                                _log.info("Can't set mergeRequestFormat for repository [repoId]=" + repository.getID(), ex);
                            }
                        }
                    }
                }
            }
            _log.info("Migration V6 finished. Successfully patched entities: " + count);
        } catch (Throwable ex) {
            _log.info("Migration finished with an error.", ex);
        }
    }

    /**
     * Returns the cached type or loads the folder row and caches its type; a missing folder or a
     * null type is not cached, so it is looked up again for every row that points to it.
     */
    private IntegrationType getIntegrationTypeFromCache(ActiveObjects ao, Integer trackedFolderId) {
        IntegrationType trackedFolderIntegrationType = cachedRepositoriesInfo.get(trackedFolderId);
        if (trackedFolderIntegrationType == null) {
            GitRepository trackedFolder = getById(ao, trackedFolderId);
            if (trackedFolder != null) {
                trackedFolderIntegrationType = trackedFolder.getIntegrationType();
                cachedRepositoriesInfo.put(trackedFolderId, trackedFolderIntegrationType);
            }
        }
        return trackedFolderIntegrationType;
    }

    /**
     * The int parameter unboxes the Integer; callers pass a trackedFolderId already checked to be
     * non-null.
     */
    private GitRepository getById(ActiveObjects ao, int id) {
        return ao.get(GitRepository.class, id);
    }
}
