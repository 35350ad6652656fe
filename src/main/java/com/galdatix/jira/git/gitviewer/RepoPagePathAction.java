/*
 * Adds a path inside the repository to a repository page. Validation defaults the path to empty
 * and checks that a commit was resolved. The browse location and last commit are then narrowed to
 * that path, and the path is split into cumulative prefixes for breadcrumb JSON. Subclasses read
 * directory listings through getTreeEntries.
 */
package com.galdatix.jira.git.gitviewer;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.revisions.TreeItemInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jgit.revwalk.RevCommit;

public abstract class RepoPagePathAction extends RepoPageAction {

    private String path;

    public RepoPagePathAction(PluginLicenseManager licenseManager,
                              MultipleGitRepositoryManager multipleGitRepositoryManager,
                              GitPluginPermissionManager gitPluginPermissionManager,
                              UserRepoHistoryManager userRepoHistoryManager,
                              GitJiraUsersUtil gitJiraUsersUtil,
                              FavouritesRepoManager favouritesRepoManager,
                              UserPatsManager userPatsManager,
                              RepositoryWatchManager repositoryWatchManager,
                              BuildProperties buildProperties,
                              PluginAccessor pluginAccessor,
                              I18nHelper i18n,
                              GlobalSettingsManager globalSettingsManager) {
        super(licenseManager, multipleGitRepositoryManager, gitPluginPermissionManager, userRepoHistoryManager,
                gitJiraUsersUtil, favouritesRepoManager, userPatsManager, repositoryWatchManager, buildProperties, pluginAccessor, i18n, globalSettingsManager);
    }

    @Override
    protected void doValidation() {
        super.doValidation();

        // Defaulting here, after the parent's validation, keeps later URI building and prefix
        // splitting from seeing a null path.
        if (path == null) {
            path = "";
        }

        // Reported only when no earlier error exists, so a bad repository or branch is not
        // followed by a second message about the path; the path is HTML-escaped before it goes
        // into the message.
        if (!getHasErrorMessages() && !getHasErrors() && getSpecifiedCommit() == null) {
            addErrorMessage(getText("git.error.path.does.not.exist", StringEscapeUtils.escapeHtml(path)));
        }

    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Serializes the prefixes from getPathItems; on any serialization failure it logs the error
     * and returns null.
     */
    @HtmlSafe
    public String getPathItemsJson() {
        try {
            return new ObjectMapperWithEscapes().writeValueAsString(getPathItems());
        } catch (Exception e) {
            log.error("Can't serialize tagsList to Json. ", e);
            return null;
        }
    }

    /**
     * getSpecifiedCommit() is dereferenced directly, so this relies on validation having found a
     * commit.
     */
    protected List<TreeItemInfo> getTreeEntries() {
        return getSingleGitManager().getFilesOfDirectoryInCommit(getSpecifiedCommit().name(), path);
    }

    @Override
    protected RevCommit extractLastCommit() {
        RevCommit rootCommit = super.extractLastCommit();
        // An empty path or "/" means the repository root, whose last commit is the parent's; any
        // other path asks for the last commit for that path, starting from the root commit.
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            return getSingleGitManager().getLastCommitForFile(rootCommit, path);
        }
        return rootCommit;
    }

    @Override
    protected BrowseLocationData createBrowseLocationData() {
        // Wraps the parent's location so that the path is added to its URI.
        return new BrowsePathLocationData(super.createBrowseLocationData(), path);
    }

    /**
     * Builds cumulative prefixes starting with "" for the root and skips empty segments. For
     * example, "/src//main/java" splits into "", "src", "", "main", "java" and yields "", "src",
     * "src/main", "src/main/java".
     */
    private Collection<String> getPathItems() {
        List<String> pathItems = new ArrayList<String>();
        pathItems.add(""); //root
        if (path != null) {
            StringBuilder sb = new StringBuilder();
            String[] pathArr = path.split("/");
            for (String item : pathArr) {
                if (!item.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append('/');
                    }
                    sb.append(item);
                    pathItems.add(sb.toString());
                }
            }
        }
        return pathItems;
    }
}
