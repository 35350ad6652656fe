/*
 * Upgrade to model version 7: it migrates the GitRepository table, then sets limitGitData to false
 * on every row, saves each row and logs each ID and the final count.
 */
package com.galdatix.jira.git.ao.upgrade.v7;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galdatix.jira.git.ao.model.GitRepository;

import org.apache.log4j.Logger;

public class GitRepositoryUpgradeV7 implements ActiveObjectsUpgradeTask {

    private static final Logger _log = Logger.getLogger(GitRepositoryUpgradeV7.class);

    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("7");
    }

    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is " + current.toString());

        ao.migrate(GitRepository.class);

        long count = 0;
        for (GitRepository repository : ao.find(GitRepository.class)) {
            // There is no filter, so rows that already hold false are saved and counted too, and
            // count ends equal to the number of rows.
            repository.setLimitGitData(false);
            repository.save();
            count++;
            _log.info("limitGitData has been set to 'false' for the repo: id = " + repository.getID());
        }

        _log.info("Migration finished. Successful patched entities: " + count);
    }
}
