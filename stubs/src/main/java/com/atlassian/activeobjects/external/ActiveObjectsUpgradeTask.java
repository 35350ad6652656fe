// Stand-in for com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask: a step that brings the add-on's tables to a model version.
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
