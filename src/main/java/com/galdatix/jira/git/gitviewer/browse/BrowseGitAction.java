/*
 * Builds the repository browse page. Once the inherited request handling returns "success",
 * doExecute records Browse as the user's selected viewer tab. It then turns the tree entries for
 * the current path into a sorted list of GitViewerFileInfo rows plus a parent-directory entry, and
 * requires the page's web resource. getDataJson later packs those two results, together with the
 * user's stored sort settings, into a FilesListData and serializes it to JSON. files and
 * upperDirectory are only filled inside a successful doExecute, so getFiles and getDataJson depend
 * on it having run first.
 */
package com.galdatix.jira.git.gitviewer.browse;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.GitViewerTab;
import com.galdatix.jira.git.gitviewer.HasNavigationContext;
import com.galdatix.jira.git.gitviewer.RepoPagePathAction;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.revisions.TreeItemInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.revwalk.RevCommit;

public class BrowseGitAction extends RepoPagePathAction implements HasNavigationContext {

    private final UserFrontendSettingsManager userFrontendSettingsManager;
    /**
     * Listing of the current path, with directories first. It stays null until doExecute succeeds,
     * and is an empty list when getTreeEntries yields null.
     */
    private Collection<GitViewerFileInfo> files;
    /**
     * Entry describing the current path as a directory. It is null at the repository root, where
     * the path is empty.
     */
    private GitViewerFileInfo upperDirectory;

    public BrowseGitAction(PluginLicenseManager licenseManager,
                           MultipleGitRepositoryManager multipleGitRepositoryManager,
                           GitJiraUsersUtil gitJiraUsersUtil,
                           GitPluginPermissionManager permissionManager,
                           UserRepoHistoryManager userRepoHistoryManager,
                           FavouritesRepoManager favouritesRepoManager,
                           UserPatsManager userPatsManager,
                           UserFrontendSettingsManager userFrontendSettingsManager,
                           RepositoryWatchManager repositoryWatchManager,
                           BuildProperties buildProperties,
                           PluginAccessor pluginAccessor,
                           I18nHelper i18n,
                           GlobalSettingsManager globalSettingsManager) {
        super(licenseManager,
                multipleGitRepositoryManager,
                permissionManager,
                userRepoHistoryManager,
                gitJiraUsersUtil,
                favouritesRepoManager,
                userPatsManager,
                repositoryWatchManager,
                buildProperties,
                pluginAccessor,
                i18n,
                globalSettingsManager);
        this.userFrontendSettingsManager = userFrontendSettingsManager;
    }

    @Override
    public String doExecute() throws Exception {
        String result = super.doExecute();
        // The tab preference, listing and web resource are only set up on "success". Any other
        // result is passed through unchanged, with both fields left null.
        if ("success".equals(result)) {
            userFrontendSettingsManager.setFrontendSettings(getGitPluginPermissionManager().getCurrentUser(),
                    FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, GitViewerTab.BROWSE_GIT.getId());

            // Both fields must be set here because getDataJson reads them rather than computing
            // them itself.
            files = getFilesForPath();
            upperDirectory = getUpperDirectory();

            ComponentAccessor.getWebResourceManager().requireResource(
                    buildProperties.getPluginResourceKey("block-gitviewer-page-browse"));
        }
        return result;
    }

    @Override
    @HtmlSafe
    public String getDataJson() {
        return getFilesListDataJson();
    }

    @Override
    public String getNavigationContext() {
        return "browse";
    }

    @Override
    public String getPageTitle() {
        return getI18nHelper().getText("git-plugin-viewer.browse.title");
    }

    @Override
    public String getCommitId() {
        return repoActionRequestHandler.getCommitId();
    }

    public Collection<GitViewerFileInfo> getFiles() {
        return files;
    }

    private String getFilesListDataJson() {
        FilesListData filesListData = new FilesListData();
        filesListData.setFiles(files);
        filesListData.setSortSettings(getUserFrontendSettings());
        filesListData.setUpperDirectory(upperDirectory);

        // ObjectMapperWithEscapes is used instead of a plain ObjectMapper. Any serialization error
        // is logged and null is returned, so the caller receives null instead of an exception.
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
            return objectMapper.writeValueAsString(filesListData);
        } catch (Exception e) {
            log.error("Can't serialize filesListData to Json. ", e);
            return null;
        }
    }

    /**
     * Returns the stored string for the file-list key exactly as saved. It is handed to the front
     * end without parsing.
     */
    private String getUserFrontendSettings() {
        return userFrontendSettingsManager.getFrontendSettings(
                getGitPluginPermissionManager().getCurrentUser(),
                FrontendKey.GITVIEWER_PAGE_BROWSE__FILES_LIST);
    }

    /**
     * The current path is split into parent and last segment. For example, "src/main/java" gives
     * path "src/main" and name "java", while "src" gives path "" and name "src".
     */
    private GitViewerFileInfo getUpperDirectory() {
        final String path = getPath();
        if (StringUtils.isEmpty(path)) {
            return null;
        } else {
            GitViewerFileInfo file = new GitViewerFileInfo();
            file.setPath(FilenameUtils.getPathNoEndSeparator(path));
            file.setName(FilenameUtils.getName(path));
            file.setDirectory(true);
            return file;
        }
    }

    private List<GitViewerFileInfo> getFilesForPath() {
        List<TreeItemInfo> treeEntries = getTreeEntries();
        if (treeEntries == null) {
            return Collections.emptyList();
        }
        List<GitViewerFileInfo> result = new ArrayList<GitViewerFileInfo>(treeEntries.size());
        // Sorts the fetched list in place. Every directory precedes every file, and within each
        // group entries compare by full path with case-sensitive String.compareTo. For example,
        // dir "lib", file "b.txt" and file "A.txt" become "lib", "A.txt", "b.txt".
        Collections.sort(treeEntries, new Comparator<TreeItemInfo>() {
            @Override
            public int compare(TreeItemInfo o, TreeItemInfo o2) {
                return o.isDirectory() && !o2.isDirectory()
                        ? -1
                        : !o.isDirectory() && o2.isDirectory()
                        ? 1
                        : o.getPath().compareTo(o2.getPath());
            }
        });
        for (TreeItemInfo entry : treeEntries) {
            GitViewerFileInfo file = new GitViewerFileInfo();
            String filePath = entry.getPath();
            file.setPath(filePath);
            // The displayed name is the last path segment, so "src/App.java" gives "App.java".
            file.setName(FilenameUtils.getName(filePath));
            RevCommit commit = entry.getLastCommit();
            // Entries without a last commit keep their commit fields null.
            if (commit != null) {
                file.setCommit(commit,
                        gitJiraUsersUtil.formatToIsoForCurrentUser(new Date(commit.getCommitTime() * 1000L)));
            }
            file.setDirectory(entry.isDirectory());
            result.add(file);
        }

        return result;
    }
}
