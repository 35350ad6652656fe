/*
 * Active Objects upgrade to model version 5: it migrates the GitRepository table, then clears a
 * tracked-folder reference of 0 wherever no repository with ID 0 exists. One pass over all rows
 * finds both the row with ID 0, if there is one, and the rows whose trackedFolderId is 0. Only
 * when that row is absent are those rows reset to null and saved, and the number of saved rows is
 * logged at the end.
 */
package com.galdatix.jira.git.ao.upgrade.v5;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galdatix.jira.git.ao.model.GitRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GitRepositoryUpgradeV5 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = Logger.getLogger(GitRepositoryUpgradeV5.class);

    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("5");
    }

    @SuppressWarnings("deprecation")
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is " + current.toString());

        // The table is migrated to the GitRepository model before any rows are read from it.
        ao.migrate(GitRepository.class);

        // A boxed 0 lets equals compare directly with the Integer getters; a null ID or
        // trackedFolderId never equals it.
        final Integer zeroInt = new Integer(0);
        GitRepository repoWith0Id = null;
        List<GitRepository> subReposByMistake = new ArrayList<GitRepository>();
        for (GitRepository repository : ao.find(GitRepository.class)) {
            if (repository != null) {
                if (zeroInt.equals(repository.getID())) {
                    repoWith0Id = repository;
                    _log.info("Repo with id = 0 exists");
                    //no break is made intentionally because we are also searching for subrepos
                }
                if (zeroInt.equals(repository.getTrackedFolderId())) {
                    subReposByMistake.add(repository);
                }
            }
        }
        long count = 0;
        // Example: rows 5 and 7 have trackedFolderId 0 and there is no row 0, so both are reset
        // and count becomes 2; if a row with ID 0 exists, nothing is changed and count stays 0.
        if (subReposByMistake.size() > 0 && repoWith0Id == null) {
            _log.info("An aggregated repository with id=0 doesn't exist, but found " + subReposByMistake.size() + " repositories having trackedFolderId=0. Fixing it...");
            for (GitRepository repository : subReposByMistake) {
                repository.setTrackedFolderId(null);
                repository.save();
                count++;
                _log.info("- trackedFolderId has been reset for the repo: id = " + repository.getID());
            }
        }

        _log.info("Migration finished. Successful patched entities: " + count);
    }
}
