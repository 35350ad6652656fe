/*
 * Entry points that build reindex and scanning tasks and pass them to the async processor,
 * returning what its addTask returns; the helper also exposes the shared analysers history cache.
 */
package com.galdatix.jira.git.async;

import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.revisions.AnalysersHistoryCache;

import java.util.Collection;

public interface AsyncTaskHelper {

    String doBigReindex(Collection<GitManager> topRepositories, boolean async, boolean fireEvents);

    String doScanning(IntegrationType type, String origin, String username, String password,
            String gitLabToken, boolean disableSslVerification, String gitLabScanQueryParams, String tfsCollection, boolean async);

    AnalysersHistoryCache getAnalysersHistoryCache();
}
