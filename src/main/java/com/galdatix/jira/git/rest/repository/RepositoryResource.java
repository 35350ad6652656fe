/*
 * Exposes REST endpoints under /repository for managing Git repositories and acting on them.
 * Admin-only calls create, update, delete, disable and reconfigure repositories. Read-access calls
 * list branches and repositories, manage branches and pull requests through an external RepoApi,
 * edit commit-to-issue links and store a personal access token per user. Nearly every endpoint
 * follows the same order: check permissions, look up the GitManager by id in
 * MultipleGitRepositoryManager, throw NoSuchRepoException when the lookup returns null, then act.
 * Setting changes fire a cluster update event for the repository, and branch changes request a
 * reindex of that one repository.
 */
package com.galdatix.jira.git.rest.repository;

import org.apache.commons.lang.StringUtils;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.async.AsyncProcessor;
import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.cluster.event.Event;
import com.galdatix.jira.git.cluster.event.EventServiceFactory;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.external.BranchNotExistException;
import com.galdatix.jira.git.exception.operations.AccessDeniedForCommitIssueChangeException;
import com.galdatix.jira.git.exception.params.MissingRequiredParameterException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;
import com.galdatix.jira.git.exception.repository.EmptyProjectMappingException;
import com.galdatix.jira.git.exception.repository.InvalidProjectMappingException;
import com.galdatix.jira.git.exception.repository.InvalidRepositoryKeyException;
import com.galdatix.jira.git.exception.repository.InvalidRootException;
import com.galdatix.jira.git.exception.repository.InvalidTagsFilterPatternException;
import com.galdatix.jira.git.exception.repository.NoSuchRepoException;
import com.galdatix.jira.git.exception.repository.RepositoryIsNotActiveException;
import com.galdatix.jira.git.gitmanager.AbstractGitManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.GitManagerStatusCalculator;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.RepositoryStatus;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.visitors.UpdateIsDisabledVisitor;
import com.galdatix.jira.git.gitmanager.visitors.UpdateWizardSettingsVisitor;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.integration.RepoApi;
import com.galdatix.jira.git.integration.model.MergeRequest;
import com.galdatix.jira.git.issuewebpanel.IssueGitDetailsCache;
import com.galdatix.jira.git.issuewebpanel.IssueGitDetailsService;
import com.galdatix.jira.git.rest.DefaultRestResponse;
import com.galdatix.jira.git.rest.Repository;
import com.galdatix.jira.git.revisions.CommitIssueChange;
import com.galdatix.jira.git.revisions.CommitIssueChangesService;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.revisions.RevisionsIndexManager;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.BranchHelper;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jgit.revwalk.RevCommit;

@Path("/repository")
public class RepositoryResource
{

    /**
     * Source of GitManager instances by repository id; a null result for an unknown id is turned
     * into NoSuchRepoException by each caller.
     */
    private final MultipleGitRepositoryManager repositoryManager;

    /**
     * Answers every access question here (global admin, per-repository read, project admin by
     * issue key) and supplies the current user.
     */
    private final GitPluginPermissionManager permissionManager;

    private final ProjectService projectService;

    private final ValidationUtil validationUtil;

    private final EventServiceFactory eventServiceFactory;

    /**
     * Handed only to the disable visitor, which receives it along with the new flag.
     */
    private final IssueGitDetailsCache globalIssueGitDetailsCache;

    private final I18nManager i18nManager;

    /**
     * Schedules the full reindex requested after a branch is created or deleted.
     */
    private final AsyncTaskHelper asyncTaskHelper;

    /**
     * Used both to compute repository status for the log endpoint and to refresh the index after
     * commit-issue links change.
     */
    private final RevisionIndexer revisionIndexer;

    private final AsyncProcessor asyncProcessor;

    private final IssueGitDetailsService issueGitDetailsService;

    /**
     * Reads the issue keys currently associated with a commit.
     */
    private final RevisionsIndexManager revisionsIndexManager;

    /**
     * Persists each manual commit-issue link change, one call per change.
     */
    private final CommitIssueChangesService commitIssueChangesService;

    /**
     * Stores personal access tokens per repository id and user; an empty string is what the delete
     * endpoint writes.
     */
    private final UserPatsManager userPatsManager;

    /**
     * Maps a commit author's email address to a Jira user for the commit-issue permission check.
     */
    private final GitJiraUsersUtil gitJiraUsersUtil;

    /**
     * All collaborators are injected; the constructor only stores them and does no work.
     */
    public RepositoryResource(
            MultipleGitRepositoryManager repositoryManager,
            GitPluginPermissionManager permissionManager, ProjectService projectService,
            ValidationUtil validationUtil,
            EventServiceFactory eventServiceFactory,
            IssueGitDetailsCache globalIssueGitDetailsCache,
            AsyncTaskHelper asyncTaskHelper,
            I18nManager i18nManager,
            RevisionIndexer revisionIndexer,
            AsyncProcessor asyncProcessor,
            IssueGitDetailsService issueGitDetailsService, RevisionsIndexManager revisionsIndexManager,
            CommitIssueChangesService commitIssueChangesService, UserPatsManager userPatsManager,
            GitJiraUsersUtil gitJiraUsersUtil
    ) {
        this.repositoryManager = repositoryManager;
        this.permissionManager = permissionManager;
        this.projectService = projectService;
        this.validationUtil = validationUtil;
        this.eventServiceFactory = eventServiceFactory;
        this.globalIssueGitDetailsCache = globalIssueGitDetailsCache;
        this.asyncTaskHelper = asyncTaskHelper;
        this.i18nManager = i18nManager;
        this.revisionIndexer = revisionIndexer;
        this.asyncProcessor = asyncProcessor;
        this.issueGitDetailsService = issueGitDetailsService;
        this.revisionsIndexManager = revisionsIndexManager;
        this.commitIssueChangesService = commitIssueChangesService;
        this.userPatsManager = userPatsManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
    }

    /**
     * Admins and users with read access to the repository get its branch pairs, tag pairs and the
     * main branch as reported by getNonEmptyMainBranch.
     */
    @Path("/branches")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public BranchesResponse getBranches(
            @QueryParam("repoId") int repoId
    ) throws NoSuchRepoException, AccessDeniedException {
        if (!permissionManager.hasAdminAccess() && !permissionManager.hasReadAccessByRepository(repoId, permissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }
        // Casting null succeeds in Java, so an unknown id still reaches the null check below
        // rather than failing here.
        SingleGitManager repo = (SingleGitManager) repositoryManager.getGitManager(repoId);
        if (repo == null) {
            throw new NoSuchRepoException(repoId);
        }
        BranchesResponse branchesResponse = new BranchesResponse();
        branchesResponse.setBranchPairs(BranchHelper.listBranchPairsFromGit(repo));
        branchesResponse.setTagPairs(BranchHelper.listTagPairs(repo));
        branchesResponse.setSuccess(true);
        branchesResponse.setMainBranch(repo.getNonEmptyMainBranch());
        return branchesResponse;
    }

    /**
     * No explicit access check here: the current user is passed to getRepositoriesForProject,
     * which decides which repositories are returned. An absent or unresolvable projectKey becomes
     * a null project id.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRepositories(
            @QueryParam("projectKey") String projectKey,
            @QueryParam("onlyWithSourcesDiffViewEnabled") boolean onlyWithSourcesDiffViewEnabled
    ) throws Exception {
        GetRepositoriesResponse response = new GetRepositoriesResponse();
        ApplicationUser user = permissionManager.getCurrentUser();
        Collection<SingleGitManager> repositories = permissionManager.getRepositoriesForProject(getProjectId(projectKey, user), user);
        // Guava's filter and transform return views over the source collection, so the predicate
        // and the conversion run lazily when the response is serialized, not here.
        repositories = onlyWithSourcesDiffViewEnabled ? Collections2.filter(repositories, SingleGitManager.IS_SOURCE_DIFF_VIEW_ENABLED) : repositories;
        Collection<Repository> infos = Collections2.transform(repositories, Repository.TRANSFORM_BY_CONSTRUCTOR);
        response.setRepositories(infos);
        response.setSuccess(true);
        return Response.ok(response).build();
    }

    /**
     * Returns null both when no key is given and when the project service yields no project for
     * this user, so the caller cannot tell the two cases apart.
     */
    private Long getProjectId(String projectKey, ApplicationUser user) {
        if (projectKey == null) {
            return null;
        }
        Project project = projectService.getProjectByKey(user, projectKey).getProject();
        if (project == null) {
            return null;
        }
        return project.getId();
    }

    /**
     * Admin-only. Validation runs with no existing manager, so the mapping check is skipped. Null
     * mapping ids become an empty list, and the response is built from the newly set-up manager.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createRepository(Repository repositoryProperties) throws Exception {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        validateRepo(repositoryProperties, null);

        Long[] projectPermissions = repositoryProperties.getProjectMappingIds();
        SingleGitManager gitManager = repositoryManager.setupRepository(repositoryProperties, projectPermissions == null ? new ArrayList<>() : Arrays.asList(projectPermissions), null);

        // Boolean.TRUE.equals treats a missing flag as false, so an initial commit, authored with
        // the current user's name and email, is made only when the flag is explicitly true.
        if (Boolean.TRUE.equals(repositoryProperties.getCreateInitialCommit())) {
            ApplicationUser user = permissionManager.getCurrentUser();
            gitManager.addInitialCommit(user.getName(), user.getEmailAddress());
        }

        Repository repository = new Repository(gitManager, true);
        return Response.ok(repository).build();
    }

    /**
     * Admin-only. The id is mandatory, and the existing manager is looked up before validation so
     * that validateRepo also runs the mapping check against it.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateRepository(Repository repositoryProperties) throws Exception {
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        if (null == repositoryProperties.getId()) {
            throw new MissingRequiredParameterException("repository.id");
        }

        GitManager repo = repositoryManager.getGitManager(repositoryProperties.getId());
        if (repo == null) {
            throw new NoSuchRepoException(repositoryProperties.getId());
        }

        validateRepo(repositoryProperties, repo);

        Long[] projectPermissions = repositoryProperties.getProjectMappingIds();
        GitManager gitManager = repositoryManager.updateRepository(repositoryProperties.getId(), repositoryProperties, projectPermissions == null ? new ArrayList<>() : Arrays.asList(projectPermissions));

        Repository repository = new Repository(gitManager, true);
        return Response.ok(repository).build();
    }

    /**
     * Checks run in a fixed order: root, project ids, mapping (update only), repository key, tags
     * filter. The first failure throws, so later checks are not reached; for example, a bad root
     * hides an invalid key in the same request.
     */
    void validateRepo(Repository repository, GitManager gitManager) throws InvalidRootException,
                                                                           InvalidProjectMappingException,
                                                                           EmptyProjectMappingException,
                                                                           InvalidTagsFilterPatternException {
        // The id is null when creating a repository and set when updating, and it is passed
        // through to validateRoot together with the fetch flag.
        validateRoot(repository.getRoot(), repository.getId(), repository.getEnableFetches());

        if (null != repository.getProjectMappingIds()) {
            validateProjects(Arrays.asList(repository.getProjectMappingIds()));
        }

        if (null != gitManager) {
            validateMapping(repository, gitManager);
        }

        validateRepositoryKey(repository.getRepositoryKey());

        validateTagsFilter(repository.getTagsFilter());
    }


    /**
     * InvalidRepositoryKeyException is not in any throws clause here, so by Java's rules it must
     * be an unchecked exception.
     */
    void validateRepositoryKey(String repositoryKey) {
        if (!validationUtil.validateRepositoryKey(repositoryKey)) {
            throw new InvalidRepositoryKeyException(repositoryKey);
        }
    }

    /**
     * validationUtil returns an error message or null; a non-null message is wrapped together with
     * the rejected root.
     */
    void validateRoot(String root, Integer repositoryId, Boolean enableFetches) throws InvalidRootException {
        String error = validationUtil.validateRoot(root, repositoryId, enableFetches, null);
        if (null != error) {
            throw new InvalidRootException(root, error);
        }
    }

    /**
     * All invalid ids are reported at once. For example, with ids [10, 11, 12] where 11 and 12 are
     * invalid, one exception carries [11, 12].
     */
    void validateProjects(Collection<Long> projectIds) throws InvalidProjectMappingException {
        List<Long> invalidProjectIds = validationUtil.validateProjects(projectIds);
        if (!invalidProjectIds.isEmpty()) {
            throw new InvalidProjectMappingException(invalidProjectIds);
        }
    }

    /**
     * Null mapping ids are passed as an empty list, so validationUtil always receives a
     * collection. The error names the existing manager whenever one is given.
     */
    void validateMapping(Repository repository, GitManager gitManager) throws EmptyProjectMappingException {
        if (!validationUtil.validateMapping(repository, null != repository.getProjectMappingIds() ?
                Arrays.asList(repository.getProjectMappingIds()) : Collections.emptyList())) {
            throw new EmptyProjectMappingException(null == gitManager ? repository.getDisplayName() : gitManager.getDisplayName());
        }
    }

    /**
     * Wraps a false result from validationUtil in an exception carrying the rejected pattern.
     */
    void validateTagsFilter(String tagsFilter) throws InvalidTagsFilterPatternException {
        if (!validationUtil.validateTagsFilter(tagsFilter)) {
            throw new InvalidTagsFilterPatternException(tagsFilter);
        }
    }

    /**
     * Admin-only. A missing disable parameter changes nothing but still reports success. When
     * present, the flag is applied through UpdateIsDisabledVisitor and an update event for this
     * repository id is fired through the cluster event service.
     */
    @Path("{id}/disable")
    @PUT
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response disable(
            @PathParam("id") int repoId,
            @QueryParam("disable") Boolean disable
    ) {
        DefaultRestResponse response = new DefaultRestResponse();
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        GitManager gitManager = repositoryManager.getGitManager(repoId);
        if (null == gitManager) {
            throw new NoSuchRepoException(repoId);
        }

        if (disable != null) {
            gitManager.visit(new UpdateIsDisabledVisitor(disable, globalIssueGitDetailsCache, i18nManager));
            eventServiceFactory.getService().fireEvent(Event.update(repoId));
        }
        response.setSuccess(true);

        return Response.ok(response).build();
    }

    /**
     * Admin-only. A null or empty name is ignored and still reports success; otherwise the main
     * branch is set without checking here that the branch exists, and an update event is fired.
     */
    @Path("{id}/mainBranch")
    @PUT
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response setMainBranch(
            @PathParam("id") int repoId,
            @QueryParam("name") String mainBranch
    ) {
        DefaultRestResponse response = new DefaultRestResponse();
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        GitManager gitManager = repositoryManager.getGitManager(repoId);
        if (null == gitManager) {
            throw new NoSuchRepoException(repoId);
        }

        if (StringUtils.isNotEmpty(mainBranch)) {
            gitManager.setMainBranch(mainBranch);
            eventServiceFactory.getService().fireEvent(Event.update(repoId));
        }
        response.setSuccess(true);

        return Response.ok(response).build();
    }

    /**
     * Admin-only wizard save. The project mapping is updated first, with global and viewer flags
     * and project ids; the visitor then applies the PAT requirement, smart commits and source diff
     * view flags to the manager.
     */
    @Path("{id}/wizard_settings")
    @PUT
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response updateRepository(
            @PathParam("id") int repoId,
            ProjectMappingData mappingData
    ) throws Exception {
        DefaultRestResponse response = new DefaultRestResponse();
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        // Replacing null with an empty array keeps Arrays.asList from receiving null and turns a
        // missing list into "no projects".
        if (mappingData.getProjectsIds() == null) {
            mappingData.setProjectsIds(new Long[0]);
        }

        GitManager gitManager = repositoryManager.getGitManager(repoId);
        if (null == gitManager) {
            throw new NoSuchRepoException(repoId);
        }

        repositoryManager.updateProjectMapping(repoId, "", mappingData.isGitViewerEnabled(), mappingData.isGlobal(), Arrays.asList(mappingData.getProjectsIds()));
        gitManager.visit(new UpdateWizardSettingsVisitor(mappingData.isRequireUserPat(), mappingData.isSmartCommitsEnabled(), mappingData.isSourcesDiffViewEnabled()));

        response.setSuccess(true);
        return Response.ok(response).build();
    }

    /**
     * Returns plain text: the full error message of the computed repository status, or a fixed "No
     * errors detected" string. Readers as well as admins may call it.
     */
    @Path("{id}/log")
    @GET
    public Response getErrorMessage(@PathParam("id") int repoId) {
        if (!permissionManager.hasAdminAccess() && !permissionManager.hasReadAccessByRepository(repoId, permissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }

        GitManager repo = repositoryManager.getGitManager(repoId);
        if (repo == null) {
            throw new NoSuchRepoException(repoId);
        }

        GitManagerStatusCalculator gitManagerStatusCalculator = new GitManagerStatusCalculator(revisionIndexer, asyncProcessor);
        RepositoryStatus status = gitManagerStatusCalculator.getRepoStatus(repo, revisionIndexer, asyncProcessor, true);
        // NoneErrorMessage is compared by reference, so only that shared instance counts as "no
        // error"; any other non-null message is returned.
        if (status.getErrorMessage() != null && AbstractGitManager.NoneErrorMessage.INSTANCE != status.getErrorMessage()) {
            return Response.ok().entity(status.getErrorMessage().getFullMessage()).build();
        }
        return Response.ok().entity("No errors detected").build();
    }

    /**
     * Admin-only. The id is an Integer query parameter, so omitting it yields null and
     * MissingRequiredParameterException. A missing deleteFiles counts as false, so files are
     * removed only when it is explicitly true.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deleteRepository(@QueryParam("id") Integer repoId, @QueryParam("deleteFiles") Boolean deleteFiles) {
        DefaultRestResponse response = new DefaultRestResponse();
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        if (null == repoId) {
            throw new MissingRequiredParameterException("id");
        }

        GitManager repo = repositoryManager.getGitManager(repoId);
        if (repo == null) {
            throw new NoSuchRepoException(repoId);
        }

        repositoryManager.removeRepository(repoId, Boolean.TRUE.equals(deleteFiles));
        response.setSuccess(true);
        return Response.ok(response).build();
    }

    /**
     * Read access is enough. baseSha is required, while the branch name is passed on unchecked.
     * The repository must be active and have an external API; the branch is created remotely at
     * baseSha, issue details are duplicated from baseSha to the new branch name, and a reindex of
     * this repository is requested.
     */
    @Path("{id}/branches")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})

    public Response createBranch(
            @PathParam("id") Integer repoId,
            @QueryParam("branchName") String newBranchName,
            @QueryParam("baseSha") String baseSha
    ) throws Exception {
        ApplicationUser currentUser = permissionManager.getCurrentUser();
        if (!permissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            throw new AccessDeniedException();
        }
        if (StringUtils.isEmpty(baseSha)) {
            throw new MissingRequiredParameterException("baseSha");
        }

        GitManager manager = repositoryManager.getGitManager(repoId);
        if (manager == null) {
            throw new NoSuchRepoException(repoId);
        }

        if (!manager.isActive()) {
            throw new RepositoryIsNotActiveException();
        }
        // Throws when the repository requires a user token and none is stored; returns null when
        // no token is required.
        String userPat = getUserPatIfNeeded(manager, currentUser);
        RepoApi externalRepoApi = manager.getExternalRepoApi(userPat);
        // A null RepoApi means this manager offers no external operations; the caller gets a
        // localized UnsupportedOperationException.
        if (externalRepoApi == null) {
            throw new UnsupportedOperationException(i18nManager.getText("git.errors.external-service.operation-is-not-supported"));
        }
        // toQueryParam converts the base SHA into whatever form this RepoApi expects for the
        // branch starting point.
        externalRepoApi.createBranch(newBranchName, externalRepoApi.toQueryParam(manager, baseSha));

        // The issue details recorded for the base commit are copied under the new branch name
        // before the reindex is scheduled.
        issueGitDetailsService.duplicateBranchInfo(repoId, baseSha, newBranchName);
        asyncTaskHelper.doBigReindex(Collections.singleton(manager), true, false);

        return Response.ok().build();
    }

    /**
     * Read access is enough. The branch tip is resolved from the local repository first, so an
     * unknown branch fails with BranchNotExistException before any remote call; the tip SHA is
     * then sent with the remote delete.
     */
    @Path("{id}/branches")
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deleteBranch(
            @PathParam("id") Integer repoId,
            @QueryParam("branchName") String branchName
    ) throws Exception {
        ApplicationUser currentUser = permissionManager.getCurrentUser();
        if (!permissionManager.hasReadAccessByRepository(repoId, permissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }
        SingleGitManager manager = (SingleGitManager) repositoryManager.getGitManager(repoId);
        if (manager == null) {
            throw new NoSuchRepoException(repoId);
        }

        if (!manager.isActive()) {
            throw new RepositoryIsNotActiveException();
        }
        String userPat = getUserPatIfNeeded(manager, currentUser);
        RepoApi externalRepoApi = manager.getExternalRepoApi(userPat);
        if (externalRepoApi == null) {
            throw new UnsupportedOperationException(i18nManager.getText("git.errors.external-service.operation-is-not-supported"));
        }
        RevCommit logEntry = manager.getLogEntryByBranch(branchName);
        if (logEntry == null) {
            throw new BranchNotExistException(branchName);
        }

        // RevCommit.getName returns the commit's full hexadecimal SHA-1.
        String commitId = logEntry.getName();
        externalRepoApi.deleteBranch(branchName, commitId);

        asyncTaskHelper.doBigReindex(Collections.singleton(manager), true, false);

        return Response.ok().build();
    }


    /**
     * Read access is enough. Both branch names are required and the title is optional. The compare
     * branch is passed first as the source and the base branch second as the target; the third
     * argument is always null here.
     */
    @Path("{id}/pullRequest")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createPullRequest(
            @PathParam("id") Integer repoId,
            CreatePullRequestRequest params
    ) throws Exception {
        ApplicationUser currentUser = permissionManager.getCurrentUser();
        if (!permissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            throw new AccessDeniedException();
        }
        if (StringUtils.isEmpty(params.getBaseBranch())) {
            throw new MissingRequiredParameterException("baseBranch");
        }
        if (StringUtils.isEmpty(params.getCompareBranch())) {
            throw new MissingRequiredParameterException("compareBranch");
        }
        GitManager manager = repositoryManager.getGitManager(repoId);
        if (manager == null) {
            throw new NoSuchRepoException(repoId);
        }

        if (!manager.isActive()) {
            throw new RepositoryIsNotActiveException();
        }
        String userPat = getUserPatIfNeeded(manager, currentUser);
        RepoApi externalRepoApi = manager.getExternalRepoApi(userPat);
        if (externalRepoApi == null) {
            throw new UnsupportedOperationException(i18nManager.getText("git.errors.external-service.operation-is-not-supported"));
        }
        MergeRequest mr = externalRepoApi.createMergeRequest(params.getCompareBranch(), params.getBaseBranch(), null, params.getTitle());
        // The grouping key on the returned request is set from whether this manager supports the
        // external repository API.
        mr.setIssueWebPanelGroupingKey(manager.isExternalRepoApiSupported());
        return Response.ok(mr).build();
    }

    /**
     * Lists merge requests from the external API. This endpoint does not check that the repository
     * is active and uses the no-argument getExternalRepoApi, so no user token is looked up.
     */
    @Path("{id}/pullRequest")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response getPullRequests(
            @PathParam("id") Integer repoId
    ) throws Exception {
        if (!permissionManager.hasReadAccessByRepository(repoId, permissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }
        GitManager manager = repositoryManager.getGitManager(repoId);
        if (manager == null) {
            throw new NoSuchRepoException(repoId);
        }

        RepoApi externalRepoApi = manager.getExternalRepoApi();
        if (externalRepoApi == null) {
            throw new UnsupportedOperationException(i18nManager.getText("git.errors.external-service.operation-is-not-supported"));
        }
        Collection<? extends MergeRequest> mergeRequests = externalRepoApi.getMergeRequests();
        MergeRequestsResponse result = new MergeRequestsResponse();
        result.setMergeRequests(mergeRequests);
        return Response.ok(result).build();
    }

    /**
     * The path patterns accept only a numeric repository id and a hexadecimal hash; other paths do
     * not match this method. A commit with no index data yields an empty key set rather than an
     * error.
     */
    @GET
    @Path("{repoId: \\d+}/commits/{commitHash: [a-fA-F0-9]+}/issues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCommitIssues(@PathParam("repoId") Integer repoId,
                                    @PathParam("commitHash") String commitHash
    ) throws Exception {
        ApplicationUser currentUser = permissionManager.getCurrentUser();
        if (!permissionManager.hasAdminAccess(currentUser) && !permissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            throw new AccessDeniedException();
        }
        RevisionsIndexManager.IssuesData issuesData = revisionsIndexManager.getRevisionIssuesByRepoAndRevision(repoId, commitHash, currentUser);
        if (issuesData == null)
            return Response.ok(new IssuesAssociationResponse(Collections.EMPTY_SET)).build();
        return Response.ok(new IssuesAssociationResponse(issuesData.getIssueKeys())).build();
    }

    /**
     * Admins or readers may call this. The commit must exist in a SingleGitManager; the request is
     * turned into change records, every change is permission-checked before any is written, each
     * is persisted, and the repository index is then refreshed.
     */
    @POST
    @Path("{repoId: \\d+}/commits/{commitHash: [a-fA-F0-9]+}/issues")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCommitIssues(
            @PathParam("repoId") Integer repoId,
            @PathParam("commitHash") String commitHash,
            IssuesAssociationRequest request
    ) throws Exception {
        ApplicationUser currentUser = permissionManager.getCurrentUser();
        if (!permissionManager.hasAdminAccess(currentUser) && !permissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            throw new AccessDeniedException();
        }
        GitManager manager = repositoryManager.getGitManager(repoId);
        // Only SingleGitManager offers getLogEntry, so any other kind of manager is reported as a
        // missing repository.
        if (manager == null || !(manager instanceof SingleGitManager)) {
            throw new NoSuchRepoException(repoId);
        }
        SingleGitManager theManager = (SingleGitManager) manager;
        RevCommit logEntry = theManager.getLogEntry(commitHash);
        if (logEntry == null) {
            throw new WrongParameterValueException("git.error.commit.not.exists", commitHash);
        }
        // Each change is stamped with the current user's key as author, the hash and the commit's
        // time, as returned by getCommitTime.
        List<CommitIssueChange> changes = request.transform(currentUser.getKey(), commitHash, logEntry.getCommitTime());
        // Checking before the loop means a rejected batch leaves no partial writes.
        assertCommitIssuePermissions(currentUser, logEntry, changes);
        for (CommitIssueChange change : changes) {
            commitIssueChangesService.writeChange(change.getAuthor(), change.getIssueKey(), change.getCommitHash(), change.isAdded(), change.getCommitTime());
        }
        // Refreshing the index after the writes lets later index reads reflect the new links.
        revisionIndexer.updateIndex(theManager, true);
        return Response.ok(new DefaultRestResponse()).build();
    }

    /**
     * Global admins pass. The commit's author, matched by email, may change any link on that
     * commit. Anyone else needs project admin rights for every issue in the batch, and one failure
     * rejects all of them. For example, changes to ABC-1 and XYZ-2 by an admin of ABC only throw.
     */
    private void assertCommitIssuePermissions(ApplicationUser currentUser, RevCommit logEntry, List<CommitIssueChange> changes) throws AccessDeniedForCommitIssueChangeException {
        if (permissionManager.hasAdminAccess(currentUser)) {
            return;
        }
        // If no Jira user has the author's email the lookup can yield null, and equals with null
        // is false by Java's equals contract, so the per-issue check then applies.
        ApplicationUser authorUser = gitJiraUsersUtil.getUserByEmail(logEntry.getAuthorIdent().getEmailAddress());
        if (currentUser.equals(authorUser)) {
            // Own author commit - allowed
            return;
        }
        for (CommitIssueChange change : changes) {
            String issueKey = change.getIssueKey();
            if (!permissionManager.hasAdminProjectAccessByIssueKey(issueKey, currentUser)) {
                throw new AccessDeniedForCommitIssueChangeException();
            }
        }
    }

    /**
     * Stores the caller's token. When the repository has a tracked folder, the token is saved
     * under that folder's repository id instead, so it lands where getUserPatIfNeeded looks it up
     * by tracked folder id.
     */
    @Path("{id}/pat")
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response savePat(
            @PathParam("id") Integer repoId,
            PatRequest pat
    ) throws Exception {
        ApplicationUser currentUser = permissionManager.getCurrentUser();
        if (!permissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            throw new AccessDeniedException();
        }
        GitManager manager = repositoryManager.getGitManager(repoId);
        if (manager == null) {
            throw new NoSuchRepoException(repoId);
        }

        if (manager.getTrackedFolderId() != null) {
            // This is tracked tested repository - so we need to store user_pat into it
            // Tracked folder.
            manager = repositoryManager.getGitManager(manager.getTrackedFolderId());
            if (manager == null) {
                throw new NoSuchRepoException(repoId);
            }
        }
        // The token is keyed by the resolved manager's id and the current user, so each user keeps
        // a separate value per repository.
        userPatsManager.setPat(manager.getId(), pat.getValue(), currentUser);
        return Response.ok().build();
    }

    /**
     * Clears the caller's token by writing an empty string under the same redirected id;
     * getUserPatIfNeeded treats an empty value as missing.
     */
    @Path("{id}/pat")
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response savePat(
            @PathParam("id") Integer repoId
    ) throws Exception {
        ApplicationUser currentUser = permissionManager.getCurrentUser();
        if (!permissionManager.hasReadAccessByRepository(repoId, currentUser)) {
            throw new AccessDeniedException();
        }
        GitManager manager = repositoryManager.getGitManager(repoId);
        if (manager == null) {
            throw new NoSuchRepoException(repoId);
        }

        if (manager.getTrackedFolderId() != null) {
            // This is tracked tested repository - so we need to store user_pat into it
            // Tracked folder.
            manager = repositoryManager.getGitManager(manager.getTrackedFolderId());
            if (manager == null) {
                throw new NoSuchRepoException(repoId);
            }
        }
        userPatsManager.setPat(manager.getId(), "", currentUser);
        return Response.ok().build();
    }

    /**
     * A null requirement flag counts as false, in which case null is returned and no lookup
     * happens. When a token is required, an empty or missing one fails with a localized message
     * naming the repository.
     */
    private String getUserPatIfNeeded(GitManager manager, ApplicationUser currentUser) {
        String userPat = null;
        if (Boolean.TRUE.equals(manager.isRequireUserPat())) {
            // The lookup is keyed by the tracked folder id, the same id the token endpoints write
            // to for repositories with a tracked folder.
            userPat = userPatsManager.getPat(manager.getTrackedFolderId(), currentUser);
            if (StringUtils.isEmpty(userPat)) {
                throw new UnsupportedOperationException(i18nManager.getText("git.errors.external-service.user-pat-is-required", manager.getDisplayName()));
            }
        }
        return userPat;
    }
}
