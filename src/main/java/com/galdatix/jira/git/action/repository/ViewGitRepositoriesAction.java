/*
 * Backs the Jira page that lists Git repositories, exposing getters that the page template calls
 * for visible projects, SSH key names, the user's saved list settings, the static resource URL and
 * repository data as JSON. The JSON getter is the core: it asks a status calculator for each
 * repository's status and picks a lozenge label from its integration type or hosting. It then
 * wraps each repository in a GitManagerView and serializes the list. The status key, class and
 * title getters serve both the template and that JSON building.
 */
package com.galdatix.jira.git.action.repository;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.GitActionSupport;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.async.AsyncProcessor;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.GitManagerStatusCalculator;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.RepositoryStatus;
import com.galdatix.jira.git.integration.IntegrationPropertiesHolder;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.ssh.KeyManager;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class ViewGitRepositoriesAction extends GitActionSupport {

    private RevisionIndexer revisionIndexer;
    private AsyncProcessor asyncProcessor;

    private final ProjectService projectService;
    private WebResourceUrlProvider webResourceUrlProvider;

    private final UserFrontendSettingsManager userFrontendSettingsManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final KeyManager keyManager;
    private final IntegrationPropertiesHolder integrationPropertiesHolder;

    /**
     * Passes the license, repository and permission managers, build properties and plugin accessor
     * to the superclass; every other service is kept for this action's getters.
     */
    public ViewGitRepositoriesAction(PluginLicenseManager licenseManager,
                                     AsyncProcessor asyncProcessor, MultipleGitRepositoryManager repositoryManager,
                                     GitPluginPermissionManager gitPluginPermissionManager, RevisionIndexer revisionIndexer,
                                     ProjectService projectService, WebResourceUrlProvider webResourceUrlProvider, UserFrontendSettingsManager userFrontendSettingsManager, GitJiraUsersUtil gitJiraUsersUtil, KeyManager keyManager, BuildProperties buildProperties, PluginAccessor pluginAccessor, IntegrationPropertiesHolder integrationPropertiesHolder) {
        super(licenseManager, repositoryManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
        this.revisionIndexer = revisionIndexer;
        this.asyncProcessor = asyncProcessor;
        this.projectService = projectService;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.keyManager = keyManager;

        this.integrationPropertiesHolder = integrationPropertiesHolder;
    }

    /**
     * Asks ProjectService for the projects the current user can see and casts the outcome's
     * returned value to a collection of projects.
     */
    public Collection<Project> getProjects() {
        return (Collection<Project>) projectService.getAllProjects(gitPluginPermissionManager.getCurrentUser()).getReturnedValue();
    }

    public String getStatusKey(RepositoryStatus status) {
        return status.getType().getKey();
    }

    public String getStatusClass(RepositoryStatus status) {
        return status.getType().getCls();
    }

    /**
     * Builds the tooltip text from the status using the user's date-time formatter, the revision
     * indexer and the action's i18n helper.
     */
    public String getStatusTitle(RepositoryStatus status) {
        DateTimeFormatter formatter = getDateTimeFormatter();
        return status.buildStatusTitle(formatter, this.revisionIndexer, getI18nHelper());
    }

    /**
     * An empty resource path yields the absolute base URL of the bundled configuration module's
     * static resources.
     */
    public String getResourceUrl() {
        return webResourceUrlProvider.getStaticPluginResourceUrl(buildProperties.getPluginResourceKey("out-bundled-configuration"), "", UrlMode.ABSOLUTE);
    }

    public boolean isCurrentUserAdmin() {
        return getGitPluginPermissionManager().hasAdminAccess();
    }

    /**
     * Returns the raw settings string the current user saved under the repository-list frontend
     * key.
     */
    public String getRepoListUserFrontendSettings() {
        return userFrontendSettingsManager.getFrontendSettings(getGitPluginPermissionManager().getCurrentUser(), FrontendKey.CONFIGURATION_REPO_LIST);
    }

    @HtmlSafe
    public String getRepositoriesDataJson() {
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        List<GitManagerView> views = new ArrayList<GitManagerView>();

        // A fresh calculator is built on each call, so statuses reflect the indexer and async
        // processor state at render time.
        GitManagerStatusCalculator gitManagerStatusCalculator = new GitManagerStatusCalculator(revisionIndexer, asyncProcessor);

        Collection<GitManager> managers = getRepositories();
        for (GitManager manager : managers) {
            // Only repositories with no tracked folder id are listed; those belonging to a tracked
            // folder are skipped.
            if (null == manager.getTrackedFolderId()) {
                RepositoryStatus status = gitManagerStatusCalculator.getRepoStatus(manager, revisionIndexer, asyncProcessor, false);
                // rebuild the status with the error message reduced to its text
                status = new RepositoryStatus(status.getType(), status.getErrorMessage() == null ? null : status.getErrorMessage().getMessage(), status.getDetailsMessageKey());
                String integrationTypeLozenge = calculateIntegrationTypeLozenge(manager);
                // The view gets the status CSS class, its formatted title and the localized status
                // label, alongside the integration lozenge and last indexing details.
                views.add(GitManagerView.Util.fillFrom(manager, gitJiraUsersUtil, integrationTypeLozenge, manager.getLastError().getMessage(), manager.getLastIndexedDate(), status, getStatusClass(status), getStatusTitle(status),getText(getStatusKey(status))));
            }
        }
        // With no eligible repositories this yields an empty JSON array; if serialization throws,
        // the error is logged and null is returned.
        try {
            return objectMapper.writeValueAsString(views);
        } catch (Exception e) {
            log.error("Can't serialize repositories to Json. ", e);
        }
        return null;
    }

    // return <id, name>
    public Map<Integer, String> getKeys() {
        // Maps each SSH key's ID to its name; a HashMap keeps no order, and a repeated ID keeps
        // the last name seen.
        Collection<SshKeyEntry> sshList = keyManager.getSshList();
        Map<Integer, String> result = new HashMap<Integer, String>();
        for (SshKeyEntry key : sshList) {
            result.put(key.getID(), key.getKeyName());
        }
        return result;
    }

    /**
     * An integration type takes precedence and its lozenge is looked up with the repository's PAT;
     * otherwise the localized hosted-here or external label is chosen by isHosted.
     */
    public String calculateIntegrationTypeLozenge(GitManager manager) {
        if (manager.getIntegrationType() != null)
            return integrationPropertiesHolder.getLozenge(manager.getIntegrationType(), manager.getPat());
        if (manager.isHosted()) {
            return getText("git.repository.hosted.here");
        }
        return getText("git.repository.external");
    }
}
