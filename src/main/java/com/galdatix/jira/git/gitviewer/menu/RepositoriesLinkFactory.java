/*
 * Builds the menu links that open the Git viewer for each repository a user may see. A subclass
 * supplies the candidate repositories, and getLinks keeps only those that are active, not disabled
 * and in the user's accessible set after GitViewerFilter is applied. Each link points at the
 * viewer tab the user last selected, with the repository id as the repoId query parameter. Whether
 * display names are HTML-escaped is decided once, in the constructor, from the running Jira
 * version.
 */
package com.galdatix.jira.git.gitviewer.menu;

import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.GitViewerFilter;
import com.galdatix.jira.git.gitviewer.GitViewerTab;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.UrlManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class RepositoriesLinkFactory implements SimpleLinkFactory {

    private final UrlManager urlManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final UserFrontendSettingsManager userFrontendSettingsManager;

    /**
     * True on Jira 7.2 or later; getLinks then passes display names through unescaped, otherwise
     * it HTML-escapes them.
     */
    private final boolean isJira7_2;

    public RepositoriesLinkFactory(
        UrlManager urlManager, GitPluginPermissionManager gitPluginPermissionManager,
                                   UserFrontendSettingsManager userFrontendSettingsManager, JiraUtils jiraUtils) {
        this.urlManager = urlManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.userFrontendSettingsManager = userFrontendSettingsManager;
        isJira7_2 = jiraUtils.isVersionGreaterOrEqualsThan(7, 2);
    }

    /**
     * Candidates only: getLinks drops anything inactive, disabled or not accessible, so a subclass
     * need not check permissions. Must not return null, since getLinks iterates the result
     * directly.
     */
    @Nonnull
    protected abstract Collection<SingleGitManager> getRepositories(ApplicationUser user);

    @Nonnull
    @Override
    public List<SimpleLink> getLinks(ApplicationUser user, Map<String, Object> stringObjectMap) {
        // Anonymous requests get no links, and no permission or settings lookup is made.
        if (user == null) {
            return Collections.emptyList();
        }
        List<SimpleLink> links = new ArrayList<>();

        // Guava's filtered view answers contains() only for elements that are in the accessible
        // collection and also pass GitViewerFilter, so both conditions apply in the membership
        // test below.
        final Collection<SingleGitManager> accessibleRepositories = Collections2.filter(gitPluginPermissionManager
                .getAccessedRepositoriesForUser(user), GitViewerFilter.INSTANCE);

        // The tab id is read from the user's saved frontend settings and resolved through
        // GitViewerTab.getByIdOrDefault, and that tab decides the URL every link in this list
        // uses.
        String tabId = userFrontendSettingsManager.getFrontendSettings(user, FrontendKey.GITVIEWER_PAGE_SELECTED_TAB);
        GitViewerTab tab = GitViewerTab.getByIdOrDefault(tabId);

        for (GitManager manager : getRepositories(user)) {
            if (manager.isActive() && !manager.isDisabled()) {
                if (accessibleRepositories.contains(manager)) {
                    // The same value serves as both the link label and its title.
                    String displayNameEscaped = isJira7_2 ?
                            manager.getDisplayName() :
                            StringEscapeUtils.escapeHtml(manager.getDisplayName());
                    // For repository 5 the id is "5" and the URL is the Jira base URL, then the
                    // tab's URL, then "?repoId=5". Links keep the iteration order of
                    // getRepositories.
                    links.add(new SimpleLinkImpl(
                            Long.toString(manager.getId().intValue()),
                            displayNameEscaped,
                            displayNameEscaped,
                            null,
                            null,
                            String.format("%s%s?repoId=%s", urlManager.getJiraBaseUrl(), tab.getUrl(), manager.getId()),
                            null
                    ));
                }
            }
        }
        return links;
    }

    /**
     * Nothing from the module descriptor is needed, so initialisation is empty.
     */
    @Override
    public void init(SimpleLinkFactoryModuleDescriptor simpleLinkFactoryModuleDescriptor) {
    }
}
