/*
 * Upgrade to model version 8 that reruns the version-6 link-format fill-in unchanged, wrapped in
 * its own start and finish log lines; it inherits V6's error handling and its per-run folder
 * cache.
 */
package com.galdatix.jira.git.ao.upgrade.v8;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galdatix.jira.git.ao.upgrade.v6.GitRepositoryUpgradeV6;

public class GitRepositoryUpgradeV8 extends GitRepositoryUpgradeV6  {

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("8");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch V8, which is equal to V6. Current version in database is " + current.toString());
        super.upgrade(current, ao);
        _log.info("Migration V8 finished.");
    }
}
