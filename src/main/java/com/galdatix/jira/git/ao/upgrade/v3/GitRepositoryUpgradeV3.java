/*
 * Upgrade task for model version 3. It migrates the GitRepository table, then sets the FILESPACE
 * integration type on every repository flagged as a tracked folder, saving only those rows.
 */
package com.galdatix.jira.git.ao.upgrade.v3;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.integration.IntegrationType;

import org.apache.log4j.Logger;

/**
 * Migration patch to migrate data after AO tables change
 */
public class GitRepositoryUpgradeV3 implements ActiveObjectsUpgradeTask {
    private static final Logger _log = Logger.getLogger(GitRepositoryUpgradeV3.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is " + current.toString());

        ao.migrate(GitRepository.class);

        long totalCount = 0;
        GitRepository [] repositories = ao.find(GitRepository.class);

        for (GitRepository repository : repositories) {
            if (repository != null) {
                Boolean repoFolderMark = repository.isTrackedFolder();
                // Boolean.TRUE.equals treats a null flag as false, so repositories without the
                // flag are neither changed nor saved.
                if (Boolean.TRUE.equals(repoFolderMark)) {
                    repository.setIntegrationType(IntegrationType.FILESPACE);
                    repository.save();
                }
                // Every non-null repository is counted, not only the ones changed, so the logged
                // figure can exceed the number of rows saved.
                totalCount++;
            }
        }
        _log.info("Migration finished. Successful patched entities: " + totalCount);
    }
}
