/*
 * Manages one repository that belongs to a parent repository record, building its external API
 * service from the parent's properties rather than its own. Updates may not change root or origin,
 * and the tracked-folder and hosted setters always throw. After each update the parent is re-read
 * from the DAO and the external service is rebuilt, so later API calls see the stored parent
 * settings. The temp-info folder used for the external API and for stored repository props is the
 * root only when the external API is supported and fetches are enabled.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.cache.CacheManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.alnodex.common.git.diff.DiffUtils;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.operations.OperationException;
import com.galdatix.jira.git.exception.repository.BadRepositoryPropertyException;
import com.galdatix.jira.git.gitmanager.visitors.Visitor;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.integration.ExternalApiService;
import com.galdatix.jira.git.integration.ExternalRepositoryHelper;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.RepoApi;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.ssh.factories.SshSessionFactoryFactory;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.ProxyManager;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;

import org.apache.commons.lang.StringUtils;

public class SubGitManager extends SingleGitManagerImpl {

    /**
     * Not final because afterUpdate replaces it with a fresh copy from the DAO.
     */
    private GitRepository parentEntity;
    private final ExternalServiceFactory externalServiceFactory;
    /**
     * Replaced after every update; getExternalRepoApi clones it per user PAT instead of modifying
     * it.
     */
    private ExternalApiService externalApiService;

    public SubGitManager(
            GitRepository entity, 
            GitRepository parentEntity, 
            GitRepositoryDao dao, 
            ViewLinkFormatDao viewLinkFormatDao, 
            ProxyManager proxyManager, 
            CachedRepositoryInfo cachedInfo,
            CacheManager cacheFactory, 
            SshSessionFactoryFactory sshSessionFactoryFactory, 
            ApplicationProperties applicationProperties, 
            JiraUtils jiraUtils,
            DiffUtils diffUtils, 
            ExternalServiceFactory externalServiceFactory, 
            I18nManager i18nManager, 
            GlobalSettingsManager globalSettingsManager) throws OperationException {
        
        super(entity, dao, viewLinkFormatDao, proxyManager, cachedInfo, cacheFactory, sshSessionFactoryFactory, applicationProperties, jiraUtils, diffUtils, i18nManager, globalSettingsManager);
        this.parentEntity = parentEntity;
        this.externalServiceFactory = externalServiceFactory;

        // Built from the parent, so the service's settings come from the parent repository record.
        final ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(parentEntity);
        externalApiService = externalServiceFactory.buildApi(props);         
    }

    /**
     * A null root or origin means the value is not being changed; a non-null value that differs,
     * e.g. root "/a" against a stored "/b", rejects the update before the superclass checks run.
     */
    protected void checkUpdate(GProperties props) {
        if (null != props.getRoot() && !props.getRoot().equals(entity.getRoot())) {
            throw new BadRepositoryPropertyException("git.update-repository.error.root-is-changed");
        }
        if (null != props.getOrigin() && !props.getOrigin().equals(entity.getOrigin())) {
            throw new BadRepositoryPropertyException("git.update-repository.error.origin-is-changed");
        }
        super.checkUpdate(props);
    }

    protected void afterUpdate(GProperties props) {
        super.afterUpdate(props);

        // Re-reads the parent by its ID so the rebuilt service uses the stored parent record
        // rather than the instance held since construction.
        parentEntity = dao.getById(parentEntity.getID());

        final ExternalServiceFactory.ExternalServiceProperties parentProps = new ExternalServiceFactory.ExternalServiceProperties(parentEntity);
        externalApiService = externalServiceFactory.buildApi(parentProps); 
    }

    /**
     * Always throws: a sub repository's tracked folder cannot be changed through this manager.
     */
    public void setTrackedFolderId(Integer trackedFolderId) {
        throw new BadRepositoryPropertyException("git.update-repository.error.trackedfolderid-is-changed");
    }

    public void setHosted(Boolean hosted) {
        throw new BadRepositoryPropertyException("git.update-repository.error.ishosted-is-changed");
    }

    /**
     * Passing this with its static type SubGitManager selects the visitor overload for this class.
     */
    public void visit(Visitor visitor) throws GitPluginException {
        visitor.visit(this);
    }

    /**
     * Returns repository external API
     *
     * @param userPAT - user PAT used as credential to repo access; if empty, the default service is used
     */
    public RepoApi getExternalRepoApi(String userPAT) {
        // The shared service stays unchanged; a clone is made only for a non-empty PAT, and null
        // or "" falls back to the default.
        ExternalApiService theExternalApiService = externalApiService;
        if(!StringUtils.isEmpty(userPAT)) {
            theExternalApiService = externalApiService.clone(userPAT);
        }
        // The folder argument is null unless the external API is supported and fetches are
        // enabled.
        return theExternalApiService.getRepoApi(getFolderForTempInfo());
    }
    
    /**
     * Returns IntegrationType or null if integration with external repo wasn't built
     */
    @Override
    public IntegrationType isExternalRepoApiSupported() {
        return externalApiService.isRepoApiSupported();
    }
     
    /**
     * Stores externalRepositoryProps in the repository folder when the external API is supported and fetches are enabled.
     */
    public void setExternalRepositoryProps(ExternalRepository externalRepositoryProps) {
        // Uses the same condition as getFolderForTempInfo, so the folder passed is the root rather
        // than the null fallback; otherwise the props are not written.
        if (isExternalRepoApiSupported() != null && Boolean.TRUE.equals(getEnableFetches())) {
            ExternalRepositoryHelper.serialize(externalRepositoryProps, getFolderForTempInfo());
        }
    }
    
    private String getFolderForTempInfo() {
        // Boolean.TRUE.equals treats a null fetch setting as disabled.
        if (isExternalRepoApiSupported() != null && Boolean.TRUE.equals(getEnableFetches())) {
            return getRoot();
        }
        return null;
    }

}
