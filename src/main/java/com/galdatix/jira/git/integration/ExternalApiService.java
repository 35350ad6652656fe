/*
 * Contract for a service bound to one external git host: it checks its settings, scans
 * repositories while reporting progress, and hands out per-repository APIs.
 */
package com.galdatix.jira.git.integration;

import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.async.ScanningProgressMonitor;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.integration.model.ExternalRepository;

import java.util.Set;

public interface ExternalApiService {

    void validate() throws GitPluginException;

    Set<ExternalRepository> scan(ScanningProgressMonitor monitor) throws GitPluginException;

    void customizeParams(GProperties props);

    RepoApi getRepoApi(String repoId);

    IntegrationType isRepoApiSupported();

    ExternalApiService clone(String origin);

}
