/*
 * Base web action for repository pages. It collects repository id, branch, tag and commit id
 * through its setters and turns them into a RepoActionRequestHandler during validation. It then
 * delegates nearly every query (repo info, branches, tags, JSON data, commits) to that handler.
 * Validation has to run before execution and before the getters, because doValidation replaces the
 * placeholder handler the field starts with. Execution either renders the page or, when the
 * handler reports a redirect, ends without a view; processRedirect builds its target from the
 * current location's query string.
 */
package com.galdatix.jira.git.gitviewer;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.google.common.annotations.VisibleForTesting;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.GitActionSupport;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.compare.CompareActionRequestHandler;
import com.galdatix.jira.git.gitviewer.compare.RedirectAware;
import com.galdatix.jira.git.gitviewer.compare.RepoActionRequestHandler;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.RepoInfo;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.BranchHelper;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.jgit.revwalk.RevCommit;

import webwork.action.ServletActionContext;

public abstract class RepoPageAction extends GitActionSupport implements RedirectAware {

    /**
     * Request values filled through the setters and passed unchanged to the handler by
     * getActionRequestHandler; a null repoId makes processRedirect go to the all repositories
     * page.
     */
    private Integer repoId;
    private String branchName;
    private String tagName;
    private String commitId;

    private final UserRepoHistoryManager userRepoHistoryManager;
    protected final GitJiraUsersUtil gitJiraUsersUtil;
    private final FavouritesRepoManager favouritesRepoManager;
    private final UserPatsManager userPatsManager;
    private final RepositoryWatchManager repositoryWatchManager;
    private final I18nHelper i18n;
    private final GlobalSettingsManager globalSettingsManager;

    /**
     * Placeholder built with every argument null. doValidation replaces it, so any delegating
     * getter called before validation works on this placeholder.
     */
    protected RepoActionRequestHandler repoActionRequestHandler = new CompareActionRequestHandler(null, null, null, null, null, null, null, null, null, null, null);

    public RepoPageAction(PluginLicenseManager licenseManager,
                          MultipleGitRepositoryManager multipleGitRepositoryManager,
                          GitPluginPermissionManager permissionManager,
                          UserRepoHistoryManager userRepoHistoryManager,
                          GitJiraUsersUtil gitJiraUsersUtil,
                          FavouritesRepoManager favouritesRepoManager,
                          UserPatsManager userPatsManager,
                          RepositoryWatchManager repositoryWatchManager,
                          BuildProperties buildProperties,
                          PluginAccessor pluginAccessor,
                          I18nHelper i18n,
                          GlobalSettingsManager globalSettingsManager) {

        super(licenseManager, multipleGitRepositoryManager, permissionManager, buildProperties, pluginAccessor);

        this.userRepoHistoryManager = userRepoHistoryManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.favouritesRepoManager = favouritesRepoManager;
        this.userPatsManager = userPatsManager;
        this.repositoryWatchManager = repositoryWatchManager;
        this.i18n = i18n;
        this.globalSettingsManager = globalSettingsManager;
    }

    public abstract String getPageTitle();

    /**
     * Returns the text "undefined" unless a subclass overrides it to supply page data.
     */
    public String getDataJson() {
        return "undefined";
    }

    @Override
    protected void doValidation() {
        super.doValidation();
        // The handler is built here, after super.doValidation, from the parameters set on the
        // action; subclasses change the handler type by overriding getActionRequestHandler.
        this.repoActionRequestHandler = getActionRequestHandler();
        repoActionRequestHandler.validateParameters(multipleRepoManager, gitPluginPermissionManager, i18n);

        // Copies every handler validation error into the action's own messages, so they are
        // reported like the action's own errors.
        if (!repoActionRequestHandler.getValidationErrors().isEmpty()) {
            for (String errorMessage : repoActionRequestHandler.getValidationErrors()) {
                addErrorMessage(errorMessage);
            }
        }
    }

    protected RepoActionRequestHandler getActionRequestHandler() {
        return new RepoActionRequestHandler(repoId, branchName, tagName, commitId);
    }

    @Override
    public String doExecute() throws Exception {
        // Gives the handler this action as its RedirectAware. The result is "none" when the
        // handler reports a redirect, so no page is rendered, and "success" otherwise.
        repoActionRequestHandler.doExecute(gitPluginPermissionManager, userRepoHistoryManager, this);
        if (repoActionRequestHandler.isRedirect()) {
            return "none";
        } else {
            return "success";
        }
    }

    /**
     * Read from global settings on every call, not cached.
     */
    public boolean isEnabledCodeComments() {
        return globalSettingsManager.getEnabledCodeComments();
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    /**
     * Display name of the repository that the handler resolved during validation.
     */
    public String getRepoName() {
        return repoActionRequestHandler.getSingleGitManager().getDisplayName();
    }

    @HtmlSafe
    public String getBrowseLocationDataJson() {
        return repoActionRequestHandler.getBrowseLocationDataJson(createBrowseLocationData());
    }

    protected BrowseLocationData createBrowseLocationData() {
        // Looks up the last commit through getRepoInfo and passes its name as the fifth argument,
        // with the other four null. Each location built, including the one for
        // getUriForCurrentParams, costs a repository info lookup.
        String commitName = getRepoInfo().getLastCommit().name();
        return repoActionRequestHandler.createBrowseParams(null, null, null, null, commitName);
    }

    @HtmlSafe
    public String getRepoInfoJson() {
        return repoActionRequestHandler.getRepoInfoJson(gitJiraUsersUtil, favouritesRepoManager, gitPluginPermissionManager, repositoryWatchManager, userPatsManager);
    }

    /**
     * Builds repo info through the handler, using the user, favourites, permission, watch and PAT
     * managers held by this action.
     */
    public RepoInfo getRepoInfo() {
        return repoActionRequestHandler.getRepoInfo(gitJiraUsersUtil, favouritesRepoManager, gitPluginPermissionManager, repositoryWatchManager, userPatsManager);
    }

    public Collection<BranchHelper.BranchPair> getBranches() {
        return repoActionRequestHandler.getBranches();
    }

    public Collection<BranchHelper.BranchPair> getTags() {
        return repoActionRequestHandler.getTags();
    }

    @HtmlSafe
    public String getBranchesJson() {
        return repoActionRequestHandler.getBranchesJson();
    }

    @HtmlSafe
    public String getTagsJson() {
        return repoActionRequestHandler.getTagsJson();
    }

    /**
     * Returns only the query part; processRedirect appends it to the servlet path.
     */
    @HtmlSafe
    public String getUriForCurrentParams() {
        return createBrowseLocationData().getUri();
    }

    /**
     * Protected shortcuts that let subclasses reach the handler's chosen commit, git manager and
     * last commit.
     */
    protected RevCommit getSpecifiedCommit() {
        return repoActionRequestHandler.getSpecifiedCommit();
    }

    protected SingleGitManager getSingleGitManager() {
        return repoActionRequestHandler.getSingleGitManager();
    }

    /**
     * Overridable: RepoPagePathAction narrows the last commit to the current path.
     */
    protected RevCommit extractLastCommit() {
        return repoActionRequestHandler.extractLastCommit();
    }

    /**
     * Used when no repoId was given: sends the browser to the all repositories page, with the web
     * app context path in front when there is one.
     */
    private void processDefaultRedirect() throws IOException{

        String servletPath = "/secure/bbb.gp.gitviewer.AllRepositories.jspa";
        String contextPath = ServletActionContext.getRequest().getContextPath();
        if (contextPath != null) {
            servletPath = contextPath + servletPath;
        }
        ServletActionContext.getResponse().sendRedirect(servletPath);
    }

    @Override
    public void processRedirect() throws IOException {
        // With a repoId, redirects to the same servlet path plus the current location's query. For
        // example, context "/jira", servlet path "/secure/bbb.gp.gitviewer.BrowseGit.jspa" and
        // query "?repoId=3" give "/jira/secure/bbb.gp.gitviewer.BrowseGit.jspa?repoId=3".
        if (repoId == null) {
            processDefaultRedirect();
        } else {
            String servletPath = ServletActionContext.getRequest().getServletPath();
            String contextPath = ServletActionContext.getRequest().getContextPath();
            String nextUri = getUriForCurrentParams();
            if (contextPath != null) {
                servletPath = contextPath + servletPath;
            }
            ServletActionContext.getResponse().sendRedirect(servletPath + nextUri);
        }
    }


    /**
     * Should be only used in tests.
     */
    @VisibleForTesting
    public void setSingleGitManager(SingleGitManager singleGitManager) {
        // Sets the manager on the current handler only; a later doValidation replaces that handler
        // and drops it.
        repoActionRequestHandler.setSingleGitManager(singleGitManager);
    }
}
