/*
 * Validates and normalises a request to browse a repository by id and at most one of branch, tag
 * or commit, then supplies the page with branch and tag lists, repository details and JSON forms
 * of them. validateParameters must run first. It either flags a redirect, records an error
 * message, or sets singleGitManager and specifiedCommit, which every later method reads. doExecute
 * then either hands control to the action's redirect or loads branches and tags and records the
 * visit in the user's history. getRepoInfo computes its result once and caches it, so
 * getRepoInfoJson and later calls reuse the first value.
 */
package com.galdatix.jira.git.gitviewer.compare;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.bean.AuthorInfo;
import com.google.common.annotations.VisibleForTesting;
import com.opensymphony.util.TextUtils;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.BrowseLocationData;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.RepoInfo;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.BranchHelper;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.eclipse.jgit.revwalk.RevCommit;

public class RepoActionRequestHandler {
    /**
     * Error texts gathered during validation; a Set collapses identical messages, and each failing
     * check adds one message and then stops validation.
     */
    private final Set<String> messagesHolder = new HashSet<String>();
    /**
     * Set when the request must be reissued with normalised parameters; doExecute checks it before
     * doing any other work.
     */
    private boolean redirect = false;
    private Integer repoId;

    private SingleGitManager singleGitManager;
    private String branchName;
    private String tagName;
    private String commitId;
    private Collection<BranchHelper.BranchPair> branches;
    private Collection<BranchHelper.BranchPair> tags;
    private RevCommit specifiedCommit;
    private RepoInfo repoInfo;
    private static final Logger log = Logger.getLogger(RepoActionRequestHandler.class.getName());

    public RepoActionRequestHandler(Integer repoId, String branchName, String tagName, String commitId) {
        this.repoId = repoId;
        this.branchName = branchName;
        this.tagName = tagName;
        this.commitId = commitId;
    }

    /**
     * Checks run in a fixed order: a missing id only flags a redirect, then unknown repository,
     * access or viewer disabled, and inactive or disabled repository each add one error and
     * return. singleGitManager is assigned only after the first three checks pass, so an early
     * exit leaves it null.
     */
    public void validateParameters(final MultipleGitRepositoryManager multipleGitRepositoryManager,
                                   final GitPluginPermissionManager permissionManager, I18nHelper i18n) {
        if (null == repoId) {
            requireRedirectAfterValidation();
            return;
        }

        if (null == multipleGitRepositoryManager.getGitManager(repoId)) {
            addErrorMessage(i18n.getText("git.error.invalid.repository.id.advice"));
            return;
        }

        if (!permissionManager.hasReadAccessByRepository(repoId, permissionManager.getCurrentUser()) || !multipleGitRepositoryManager.getGitManager(repoId).isGitViewerEnabled()) {
            addErrorMessage(i18n.getText("git.error.access.denied.advice"));
            return;
        }

        // The cast relies on getGitManager returning a SingleGitManager for a valid id.
        singleGitManager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repoId);
        if (!singleGitManager.isActive() || singleGitManager.isDisabled()) {
            addErrorMessage(i18n.getText("git.error.repository.is.not.active.advice"));
            return;
        }

        // The precedence is branch over tag over commit. For example, branch "dev" with commit
        // "abc" flags a redirect and clears tag and commit, so the page browses dev. Tag "v1" with
        // commit "abc" keeps only the tag.
        if ((StringUtils.isBlank(branchName)) && (StringUtils.isBlank(tagName)) && (StringUtils.isBlank(commitId))) {
            // nothing specified: redirect to the main branch
            requireRedirectAfterValidation();
            branchName = singleGitManager != null ? singleGitManager.getNonEmptyMainBranch() : "";
            tagName = "";
            commitId = "";
        } else if ((!StringUtils.isBlank(branchName)) && ((!StringUtils.isBlank(tagName)) || (!StringUtils.isBlank(commitId)))) {
            requireRedirectAfterValidation();
            tagName = "";
            commitId = "";
        } else if ((!StringUtils.isBlank(tagName)) && (!StringUtils.isBlank(commitId))) {
            requireRedirectAfterValidation();
            commitId = "";
        }

        // Null names become empty strings, so the getters and createBrowseParams defaults never
        // yield null once this point is reached.
        if (branchName == null)
            branchName = "";
        if (tagName == null)
            tagName = "";
        if (commitId == null)
            commitId = "";

        // After normalisation at most one of the three is non-blank, so only that reference is
        // checked for existence in the repository.
        if (!StringUtils.isBlank(commitId)) {
            RevCommit revCommit = singleGitManager.getLogEntry(commitId);
            if (revCommit == null) {
                addErrorMessage(i18n.getText("git.error.revision.not.found", StringEscapeUtils.escapeHtml(commitId)));
                return;
            }
        } else {
            if (!StringUtils.isBlank(branchName) && singleGitManager.getLogEntryByBranch(branchName) == null) {
                addErrorMessage(i18n.getText("git.error.branch.does.not.exist", StringEscapeUtils.escapeHtml(branchName)));
                return;
            } else if (!StringUtils.isBlank(tagName) && singleGitManager.getLogEntryByTag(tagName) == null) {
                addErrorMessage(i18n.getText("git.error.tag.does.not.exist", StringEscapeUtils.escapeHtml(tagName)));
                return;
            }
        }
        // specifiedCommit is set only when every check above passed.
        specifiedCommit = extractLastCommit();
    }

    /**
     * A redirect short-circuits before branches and tags are listed and before the history entry
     * is written. Otherwise singleGitManager must already be set, through validation or
     * setSingleGitManager.
     */
    public void doExecute(final GitPluginPermissionManager permissionManager, UserRepoHistoryManager userRepoHistoryManager, RedirectAware action) throws Exception {
        if (redirect) {
            action.processRedirect();
            return;
        }

        branches = BranchHelper.listBranchPairs(singleGitManager);
        tags = BranchHelper.listTagPairs(singleGitManager);

        userRepoHistoryManager.addRepoToHistory(permissionManager.getCurrentUser(), repoId);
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
     * Reads singleGitManager directly, so it needs validation to have reached the manager
     * assignment.
     */
    public String getRepoName() {
        return singleGitManager.getDisplayName();
    }

    /**
     * The JSON is marked HtmlSafe for templates. If serialization throws, the error is logged and
     * null is returned.
     */
    @HtmlSafe
    public String getBrowseLocationDataJson(BrowseLocationData browseLocationData) {
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        try {
            return objectMapper.writeValueAsString(browseLocationData);
        } catch (Exception e) {
            log.error("Can't serialize browseLocationData to Json. ", e);
        }
        return null;
    }

    @HtmlSafe
    public String getRepoInfoJson(final GitJiraUsersUtil gitJiraUsersUtil, final FavouritesRepoManager favouritesRepoManager,
                                  final GitPluginPermissionManager permissionManager,
                                  final RepositoryWatchManager repositoryWatchManager,
                                  final UserPatsManager userPatsManager) {
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule(this.getClass().getName() + ".dataJsonModule", new Version(0, 0, 0, null));
        // Commits are written with only three fields: name, ISO commit time for the current user,
        // and the message with issue keys linked.
        module.addSerializer(RevCommit.class, new JsonSerializer<RevCommit>() {
            @Override
            public void serialize(RevCommit value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
                jgen.writeStartObject();
                jgen.writeStringField("name", value.name());
                // getCommitTime is in seconds. The long literal keeps the product from overflowing
                // int; for example, 1700000000 becomes 1700000000000 ms.
                jgen.writeStringField("commitTimeIso", gitJiraUsersUtil.formatToIsoForCurrentUser(new Date(value.getCommitTime() * 1000L)));
                jgen.writeStringField("linkedHtmlMessage", getLinkedLogMessageHtml(value));
                jgen.writeEndObject();
            }
        });
        objectMapper.registerModule(module);
        try {
            // Goes through getRepoInfo, so a RepoInfo cached earlier is serialized as is.
            return objectMapper.writeValueAsString(getRepoInfo(gitJiraUsersUtil, favouritesRepoManager, permissionManager, repositoryWatchManager, userPatsManager));
        } catch (Exception e) {
            log.error("Can't serialize filesListData to Json. ", e);
        }
        return null;
    }

    /**
     * The result is computed on the first call and then cached in repoInfo. Arguments passed on
     * later calls are ignored.
     */
    public RepoInfo getRepoInfo(final GitJiraUsersUtil gitJiraUsersUtil, final FavouritesRepoManager favouritesRepoManager,
                                final GitPluginPermissionManager permissionManager,
                                final RepositoryWatchManager repositoryWatchManager,
                                final UserPatsManager userPatsManager) {
        if (repoInfo == null) {
            final ApplicationUser currentUser = permissionManager.getCurrentUser();
            final AuthorInfo authorOfLastCommit = gitJiraUsersUtil.getAuthorDataByRevision(specifiedCommit);
            final boolean isFavourite = favouritesRepoManager.isFavouriteRepo(singleGitManager.getId(), currentUser);
            // Watch state and watcher count are keyed by repoId, while favourite and
            // personal-token checks use the manager's own id.
            final boolean isWatched = repositoryWatchManager.isRepoWatchedByMe(repoId);
            final boolean hasPat = userPatsManager.hasPat(singleGitManager.getId(), currentUser);
            final int watcherCount = repositoryWatchManager.getWatcherCount(repoId);
            repoInfo = new RepoInfo(singleGitManager, specifiedCommit, authorOfLastCommit, isFavourite, isWatched, watcherCount, singleGitManager.getTrackedFolderId(), hasPat);
        }
        return repoInfo;
    }

    /**
     * Stays null until doExecute runs on a request that does not redirect; the same holds for
     * getTags.
     */
    public Collection<BranchHelper.BranchPair> getBranches() {
        return branches;
    }

    public Collection<BranchHelper.BranchPair> getTags() {
        return tags;
    }

    /**
     * Serializes the branch pairs loaded by doExecute. If serialization throws, the error is
     * logged and null is returned.
     */
    @HtmlSafe
    public String getBranchesJson() {
        try {
            return new ObjectMapperWithEscapes().writeValueAsString(branches);
        } catch (Exception e) {
            log.error("Can't serialize branchesList to Json. ", e);
        }
        return null;
    }

    @HtmlSafe
    public String getTagsJson() {
        try {
            return new ObjectMapperWithEscapes().writeValueAsString(tags);
        } catch (Exception e) {
            log.error("Can't serialize tagsList to Json. ", e);
        }
        return null;
    }

    public RevCommit getSpecifiedCommit() {
        return specifiedCommit;
    }

    public SingleGitManager getSingleGitManager() {
        return singleGitManager;
    }

    /**
     * Resolves commit first, then tag, then branch. With commitId "" and tagName "v1", the tag's
     * log entry is returned. Validation has already confirmed that the chosen reference exists.
     */
    public RevCommit extractLastCommit() {
        return StringUtils.isNotBlank(commitId) ? singleGitManager.getLogEntry(commitId) :
                (StringUtils.isNotBlank(tagName) ? singleGitManager.getLogEntryByTag(tagName) : singleGitManager.getLogEntryByBranch(branchName));
    }

    /**
     * A null argument falls back to the handler's current value, while an empty string is kept as
     * given. commitName has no fallback. The repository id is widened to Long.
     */
    public BrowseLocationData createBrowseParams(Long sRepoId, String sBranchName, String sTagName, String sCommitId, String commitName) {
        sRepoId = sRepoId == null ? repoId : sRepoId;
        sBranchName = sBranchName == null ? branchName : sBranchName;
        sTagName = sTagName == null ? tagName : sTagName;
        sCommitId = sCommitId == null ? commitId : sCommitId;

        BrowseLocationData browseLocationData = new BrowseLocationData();
        browseLocationData.setRepoId(sRepoId);
        browseLocationData.setBranchName(sBranchName);
        browseLocationData.setTagName(sTagName);
        browseLocationData.setCommitId(sCommitId);
        browseLocationData.setCommitName(commitName);
        return browseLocationData;
    }

    /**
     * Public, so callers can also force a redirect; the flag is never cleared in this class.
     */
    public void requireRedirectAfterValidation() {
        redirect = true;
    }

    private String getLinkedLogMessageHtml(RevCommit logEntry) {
        // The trimmed short message is converted to HTML before issue keys are linked, so the link
        // markup added by linkBugKeys is not converted afterwards.
        return JiraKeyUtils.linkBugKeys(TextUtils.plainTextToHtml(logEntry.getShortMessage().trim()));
    }

    @VisibleForTesting
    public void setSingleGitManager(SingleGitManager singleGitManager) {
        this.singleGitManager = singleGitManager;
    }

    public boolean isRedirect() {
        return redirect;
    }

    protected void addErrorMessage(final String anErrorMessage) {
        messagesHolder.add(anErrorMessage);
    }

    /**
     * Returns the internal set itself, so callers see messages added later and any changes they
     * make affect this handler.
     */
    public Set<String> getValidationErrors() {
        return messagesHolder;
    }
}
