/*
 * Upgrade to model version 9: it migrates the GitRepository table, then sets the GitLab scan query
 * parameters to "membership=true" on each repository whose integration type
 * IntegrationType.isPrivateGitLab accepts. Other rows are left as they are, and the number of
 * changed rows is logged.
 */
package com.galdatix.jira.git.ao.upgrade.v9;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.integration.IntegrationType;

import org.apache.log4j.Logger;

public class GitRepositoryUpgradeV9  implements ActiveObjectsUpgradeTask {

    private static final Logger _log = Logger.getLogger(GitRepositoryUpgradeV9.class);

    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("9");
    }

    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is " + current.toString());

        ao.migrate(GitRepository.class);

        long count = 0;
        for (GitRepository repository : ao.find(GitRepository.class)) {
            // The value is written without reading the current one, so an existing setting is
            // replaced and the row is still counted.
            if (IntegrationType.isPrivateGitLab(repository.getIntegrationType())) {
                repository.setGitLabScanQueryParams("membership=true");
                repository.save();
                count++;
                _log.info("gitLabScanQueryParams has been set to 'membership=true' for the repo: id = " + repository.getID());
            }
        }

        _log.info("Migration finished. Successful patched entities: " + count);
    }
}
