/*
 * Manages a tracked folder as an aggregated manager whose member managers come from the registry.
 * Nesting is refused: setting a parent tracked folder always throws. Activation adds a filesystem
 * check after the superclass runs, deactivating the folder with a localized error when its root is
 * unset or missing on disk.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.visitors.Visitor;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;

import java.io.File;

public class TrackedFolderManager extends AggregatedGitManager {

    public TrackedFolderManager(
            GitRepository entity, 
            GitRepositoryDao dao, 
            ViewLinkFormatDao viewLinkFormatDao, 
            CachedRepositoryInfo cachedInfo, 
            ApplicationProperties applicationProperties, 
            GitManagerRegistry registry, 
            ExternalServiceFactory externalServiceFactory, 
            I18nManager i18nManager) {

        super(entity, dao, viewLinkFormatDao, cachedInfo, applicationProperties, registry, externalServiceFactory, i18nManager);
    }

    /**
     * Package-private so code in this package can reach the inherited registry.
     */
    GitManagerRegistry getRegistry() {
        return registry;
    }

    public void setTrackedFolderId(Integer trackedFolderId) {
        throw new UnsupportedOperationException(
                "Folder depth above than 1 not allowed");
    }


    public void visit(Visitor visitor) throws GitPluginException {
        visitor.visit(this);
    }

    @Override
    public void activate() {
        super.activate();
        // Root checks run only if the superclass left the folder active, so an earlier
        // deactivation keeps its own reason.
        if (isActive()) {
            String rootPath = getRoot();
            // Returns before building a File, since new File(null) throws NullPointerException.
            if (rootPath == null) {
                deactivateByError(i18nManager.getText("git.repository.inactive.error.no.root"));
                return;
            }
            File root = new File(rootPath);
            if (!root.exists()) {
                deactivateByError(i18nManager.getText("git.repository.inactive.error.root.not.exist", rootPath));
                return;
            }
        }
    }
}
