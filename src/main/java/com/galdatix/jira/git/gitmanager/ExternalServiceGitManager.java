/*
 * Aggregates repositories that come from an external service: on activation it asks the external
 * API client built by the parent class to run a scan, and any failure during that scan deactivates
 * the manager with the exception. It cannot be placed under a tracked folder and presents itself
 * to visitors as its own type.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.async.ScanningProgressMonitor;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.visitors.Visitor;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;

public class ExternalServiceGitManager extends AggregatedGitManager {

    public ExternalServiceGitManager(GitRepository entity,
                                GitRepositoryDao dao,
                                ViewLinkFormatDao viewLinkFormatDao,
                                CachedRepositoryInfo cachedInfo,
                                ApplicationProperties applicationProperties,
                                GitManagerRegistry registry,
                                ExternalServiceFactory externalServiceFactory,
                                I18nManager i18nManager) {
        super(entity, dao, viewLinkFormatDao, cachedInfo,
                applicationProperties, registry, externalServiceFactory, i18nManager);
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        throw new UnsupportedOperationException("Integrated repository can't be sub-repository");
    }

    @Override
    public void visit(Visitor visitor) throws GitPluginException {
        // Passes this concrete type so the visitor's overload for external-service managers is
        // chosen.
        visitor.visit(this);
    }

    @Override
    public void activate() {
        super.activate();
        // The scan runs only if the base activation left the manager active.
        if (isActive()) {
            try {
                externalApiService.scan(new ScanningProgressMonitor());
            } catch (Throwable ex) {
                deactivateByException(ex);
            }
        }
    }
}
