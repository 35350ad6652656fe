/*
 * Builds the template parameter map for a project's commit list; both the classic project tab and
 * the project-centric view call it. getData reads the limit and selectedVersion request parameters
 * from the WebWork action context. It loads up to that many indexed commits, either for the whole
 * project across all its keys or for one version, and turns each into RevisionData through the
 * repository and revision builders. It also adds released and unreleased versions, paging values,
 * and a helper object for the action and request calls the templates make. Caller-supplied
 * components are copied in last.
 */
package com.galdatix.jira.git.projecttabpanels;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.ThreadLocalPermissionManager;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.dao.SmartCommitsDao;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.issuetabpanels.changes.RepositoryDataBuilder;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionDataBuilder;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.UrlManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.tools.generic.DateTool;

import webwork.action.ActionContext;

public class GitProjectRevisionsDataProvider {
    private static Logger log = Logger.getLogger(GitProjectRevisionsDataProvider.class);

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final VersionManager versionManager;
    private final ThreadLocalPermissionManager threadPermissionManager;
    private final GitPluginIndexManager pluginIndexManager;
    private final RevisionIndexer revisionIndexer;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final CodeReviewDao codeReviewDao;
    private final BuildProperties buildProperties;
    private final ChangesHelper changesHelper;
    private final ProjectManager projectManager;
    private final UrlManager urlManager;
    private final SmartCommitsDao smartCommitsDao;
    
    /**
     * Fixed once at construction and handed to every template through GitActionSupportVmMock.
     */
    private final boolean usePostForVersionSelection;

    public GitProjectRevisionsDataProvider(MultipleGitRepositoryManager multipleGitRepositoryManager, VersionManager versionManager,
                                           ThreadLocalPermissionManager threadPermissionManager, GitPluginIndexManager pluginIndexManager, RevisionIndexer revisionIndexer,
                                           GitJiraUsersUtil gitJiraUsersUtil, CodeReviewDao codeReviewDao, BuildProperties buildProperties,
                                           ChangesHelper changesHelper, ProjectManager projectManager, UrlManager urlManager, SmartCommitsDao smartCommitsDao,
                                           JiraUtils jiraUtils) {
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.versionManager = versionManager;
        this.threadPermissionManager = threadPermissionManager;
        this.pluginIndexManager = pluginIndexManager;
        this.revisionIndexer = revisionIndexer;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.codeReviewDao = codeReviewDao;
        this.buildProperties = buildProperties;
        this.changesHelper = changesHelper;
        this.projectManager = projectManager;
        this.urlManager = urlManager;
        this.smartCommitsDao = smartCommitsDao;
        // JIRA versions before 7.2 select the version through a POST form
        this.usePostForVersionSelection = !jiraUtils.isVersionGreaterOrEqualsThan(7, 2);
    }

    /**
     * Templates reach this object under both the action and req names. The context path it reports
     * is the JIRA base URL given at construction, not the servlet context path.
     */
    public static class GitActionSupportVmMock {
        private String baseUrl;
        private final boolean usePostForVersionSelection;
        
        public GitActionSupportVmMock(String baseUrl, boolean usePostForVersionSelection) {
            this.baseUrl = baseUrl;
            this.usePostForVersionSelection = usePostForVersionSelection;
        }

        public String getContextPath() {
            return this.baseUrl;
        }

        /**
         * Null or blank input is stripped to empty before encoding, so null yields an empty
         * string. Spaces become plus signs, so "my branch" gives "my+branch".
         */
        public String encodeQueryParam(String value) throws UnsupportedEncodingException {
            return URLEncoder.encode(StringUtils.stripToEmpty(value), "UTF8");
        }
        public boolean getUsePostForVersionSelection() {
            return usePostForVersionSelection;
        }
    }


    /**
     * context must hold a non-null Project under project, because its id and key are read further
     * down even when no version is selected. item is copied through as given, and user goes to the
     * index queries.
     */
    public Map<String, Object> getData(ApplicationUser user, Map<String, Object> context, Map<String, Object> components) {
        Map<String, Object> vmParams = new HashMap<String, Object>();

        Project project = (Project) context.get("project");

        int numberOfRevisions = getLimitRequestParameter();
        Long versionNumber = getVersionRequestParameter();
        
        Version version = null;
        // A version is looked up only when the request names one. If no Version matches the
        // number, versionNumber is still exposed, selectedVersion stays absent, and commits are
        // loaded for the whole project.
        if (versionNumber != null && project != null) {
            vmParams.put("versionNumber", versionNumber.intValue());
            version = versionManager.getVersion(versionNumber);
            if (version != null) {
                vmParams.put("selectedVersion", version);
            }
        }

        // A null version makes getRecentCommits query by the project's keys instead of by version.
        Collection<RevisionData> recentCommits = getRecentCommits(version, user, numberOfRevisions, project);
        vmParams.put("commits", recentCommits);

        Collection releasedVersions = versionManager.getVersionsReleased(project.getId(), INCLUDE_ARCHIVED_VERSIONS);
        vmParams.put("releasedVersions", releasedVersions);

        Collection unreleasedVersions = versionManager.getVersionsUnreleased(project.getId(), INCLUDE_ARCHIVED_VERSIONS);
        vmParams.put("unreleasedVersions", unreleasedVersions);

        vmParams.put("versionManager", versionManager);
        GitActionSupportVmMock vmMock = new GitActionSupportVmMock(urlManager.getJiraBaseUrl(), usePostForVersionSelection);
        vmParams.put("project", project);
        vmParams.put("projectKey", project.getKey());
        vmParams.put("item", context.get("item"));
        vmParams.put("action", vmMock);
        vmParams.put("req", vmMock);
        // A full page suggests there are more commits. With the default, 20 commits for limit 20
        // gives hasMore true, and the next request asks for limit 30 through the increment.
        vmParams.put("hasMore", recentCommits.size() >= numberOfRevisions);
        vmParams.put("limit", numberOfRevisions + INCREMENT_REVISION_LENGTH_STEP);
        vmParams.put("date", new DateTool());
        vmParams.put("pluginKey", buildProperties.getPluginKey());

        // Copied after the built-in keys, so a component with the same name replaces the value set
        // above.
        for (Map.Entry<String, Object> component : components.entrySet()) {
            vmParams.put(component.getKey(), component.getValue());
        }

        return vmParams;
    }

    /**
     * Returns an empty list when the index has nothing. On any Throwable it logs the error and
     * returns the commits built before the failure instead of propagating it.
     */
    private Collection<RevisionData> getRecentCommits(Version version, ApplicationUser user, int numberOfRevisions, Project project) {
        // Resets the per-thread permission manager before the index queries below run on this
        // thread.
        threadPermissionManager.reset();

        if (log.isDebugEnabled())
            log.debug(">getRecentCommits(" + project.getKey() + ", " + version + ")");
        List<RevisionData> actions = new ArrayList<RevisionData>();
        try {
            List<RevisionInfo> logEntries;
            if (version == null) {
                Long projectId = project.getId();
                // All keys of the project are passed, not only the current one, together with the
                // user and the page size.
                logEntries = pluginIndexManager.getLogEntriesByProject(projectManager.getAllProjectKeys(projectId), user, numberOfRevisions);
            } else {
                logEntries = pluginIndexManager.getLogEntriesByVersion(version, user, numberOfRevisions);
            }

            if (logEntries != null && logEntries.size() > 0) {
                // Read once before the loop, so every commit's repository data uses the same
                // indexing value.
                long currentIndexingRepoId = revisionIndexer.getCurrentIndexingRepoId();

                // Copied into a HashSet so the per-commit membership check below is a hash lookup
                // rather than a list scan.
                Set<GitManager> mappedRepositories = new HashSet<GitManager>(multipleGitRepositoryManager.getMappingRepositoriesForProject(project.getId(), false));

                // Both builders are reused for every commit. Their setters overwrite the previous
                // commit's values before each build, so every setter must be called on each pass.
                RepositoryDataBuilder repoDataBuilder = new RepositoryDataBuilder(multipleGitRepositoryManager, currentIndexingRepoId);
                RevisionDataBuilder revisionDataBuilder = new RevisionDataBuilder(multipleGitRepositoryManager, codeReviewDao, gitJiraUsersUtil, urlManager, smartCommitsDao);

                for (RevisionInfo entry : logEntries) {
                    // The cast requires every repository id stored in the index to resolve to a
                    // SingleGitManager.
                    SingleGitManager repository = (SingleGitManager) multipleGitRepositoryManager.getGitManager(entry.getRepositoryId());
                    // A file list missing from the index is computed once from the repository and
                    // written back, so later requests read it straight from the index.
                    if (entry.getFiles() == null) {
                        entry.setFiles(changesHelper.getFileInfos(repository, entry.getCommit()));
                        pluginIndexManager.setFilesInfoForRevision(entry.getRepositoryId(), entry.getCommit(), entry.getFiles());
                    }
                    repoDataBuilder.setRepoInfo(repository.getId(), mappedRepositories.contains(repository));
                    revisionDataBuilder.setRepositoryData(repoDataBuilder.build());
                    // Caps each commit's listed files at 4.
                    revisionDataBuilder.setMaxFilesNumber(4);
                    revisionDataBuilder.setCommitInfo(entry.getCommit(), entry.getBranches(), entry.getFiles(), entry.getNotes());
                    actions.add(revisionDataBuilder.build());
                }
            }
        }
        catch (Throwable t) {
            log.error("Error retrieving actions for project", t);
            // Return whatever actions we have gathered
        }
        return actions;
    }

    /**
     * Returns null when there is no current request, the parameter is blank, or it is not a valid
     * long. A malformed value is logged as an error and otherwise ignored.
     */
    private Long getVersionRequestParameter() {
        Long versionNumber = null;
        HttpServletRequest request = ActionContext.getRequest();
        if (request != null) {
            String selectedVersion = request.getParameter("selectedVersion");
            if (StringUtils.isNotBlank(selectedVersion)) {
                try {
                    versionNumber = new Long(selectedVersion);
                } catch (NumberFormatException e) {
                    log.error("Unknown version string: " + selectedVersion, e);
                }
            }
        }
        return versionNumber;
    }

    /**
     * Falls back to NUMBER_OF_REVISIONS (20) when there is no request, no limit parameter, or a
     * non-numeric one. Zero or negative numbers are returned unchanged.
     */
    private int getLimitRequestParameter() {
        HttpServletRequest request = ActionContext.getRequest();
        if (request == null) {
            return NUMBER_OF_REVISIONS;
        }

        final String theLimit = request.getParameter("limit");
        try {
            return theLimit == null ? NUMBER_OF_REVISIONS : Integer.parseInt(theLimit);
        } catch (final NumberFormatException e) {
            log.warn("Bad value for limit parameter: " + e.getMessage());
            return NUMBER_OF_REVISIONS;
        }
    }

    public static final int ALL_VERSIONS = -1;

    public static final int NUMBER_OF_REVISIONS = 20;
    public static final int INCREMENT_REVISION_LENGTH_STEP = 10;

    /**
     * Passed to both version queries, so archived versions appear in neither the released nor the
     * unreleased list.
     */
    public static final boolean INCLUDE_ARCHIVED_VERSIONS = false;

}
