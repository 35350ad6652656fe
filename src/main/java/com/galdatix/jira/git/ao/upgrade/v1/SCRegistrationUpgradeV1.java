/*
 * Active Objects upgrade task for model version 1. It migrates the SCRegistration table schema,
 * then loads every row and saves it back unchanged, counting rows for the log.
 */
package com.galdatix.jira.git.ao.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galdatix.jira.git.ao.model.SCRegistration;

import org.apache.log4j.Logger;

/**
 * Migration patch that re-saves every SCRegistration after migrating its table
 */
public class SCRegistrationUpgradeV1 implements ActiveObjectsUpgradeTask {
    private static final Logger _log = Logger.getLogger(SCRegistrationUpgradeV1.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion current, ActiveObjects ao) {
        _log.info("Started migration patch. Current version in database is " + current.toString());

        // The schema is migrated before find so that the rows are read through the updated entity
        // definition.
        ao.migrate(SCRegistration.class);

        long totalCount = 0;
        SCRegistration[] scEntities = ao.find(SCRegistration.class);

        for (SCRegistration registration : scEntities) {
            // Rows are saved one at a time, and an exception ends the loop before the final log
            // line is written.
            registration.save();
            totalCount++;
        }
        _log.info("Migration finished. Successful patched entities: " + totalCount);
    }
}
