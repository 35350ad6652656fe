/*
 * Answers permission questions for the Git integration by combining Jira permission checks with
 * the project-to-repository mappings held by the repository manager. Every project and issue read
 * check uses one permission id, chosen on each call by getProjectPermission from the registered
 * permission keys. Repository-level answers come from walking the projects the service returns for
 * the user, keeping the readable ones and looking for the repository in each project's mappings.
 * The lists of accessible repositories are built the same way. One system administrator user is
 * cached between calls and revalidated on each access.
 */
package com.galdatix.jira.git;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitPluginPermissionManagerImpl implements GitPluginPermissionManager {
    /**
     * The presence of this key among the registered project permissions decides which read
     * permission id getProjectPermission returns.
     */
    private static final String VIEW_VERSION_CONTROL_KEY = "VIEW_DEV_TOOLS";
    private static final Logger log = LoggerFactory.getLogger(GitPluginPermissionManagerImpl.class);

    private final PermissionManager permissionManager;
    /**
     * Built here from the same permission manager; it supplies the registered project permission
     * keys that getProjectPermission inspects.
     */
    private final ProjectPermissionsCache projectPermissionsCache;
    private final IssueService issueService;
    private final ProjectService projectService;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final GroupManager groupManager;
    /**
     * Null until getSystemAdmin first finds an admin, and reset to null once that user stops being
     * a system admin.
     */
    private ApplicationUser cachedAdminUser = null;

    public GitPluginPermissionManagerImpl(PermissionManager permissionManager, IssueService issueService,
                                          ProjectService projectService,
                                          MultipleGitRepositoryManager multipleGitRepositoryManager,
                                          JiraAuthenticationContext jiraAuthenticationContext,
                                          UserManager userManager,
                                          GlobalPermissionManager globalPermissionManager,
                                          GroupManager groupManager) {
        this.permissionManager = permissionManager;
        this.projectPermissionsCache = new ProjectPermissionsCache(permissionManager);
        this.issueService = issueService;
        this.projectService = projectService;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.globalPermissionManager = globalPermissionManager;
        this.groupManager = groupManager;
    }

    public boolean hasAdminAccess(ApplicationUser user) {
        // 0 is the global ADMINISTER permission id
        return permissionManager.hasPermission(0, user);
    }

    /**
     * Checks whether the user is an admin or has read rights for any project.
     *
     * @return true - if for any project user has rights to read issues
     */
    public boolean hasReadAccess(ApplicationUser user) {
        // Admins pass without the per-project loop; for others the loop stops at the first visible
        // project that grants read access.
        if (hasAdminAccess(user)) {
            return true;
        }

        // Only projects the service returns for this user are examined, so a project hidden from
        // it never grants access here.
        List<Project> projects = projectService.getAllProjects(user).getReturnedValue();

        for (Project project : projects) {
            if (hasReadAccessByProject(project, user)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasReadAccess(Issue issue, ApplicationUser user) {
        // An anonymous (null) user or an unresolved issue is denied outright, without asking the
        // permission manager.
        if (user == null || issue == null) {
            return false;
        }
        return permissionManager.hasPermission(getProjectPermission(), issue, user);
    }

    public void logPluginDebugInfo() {
        int readProjectPermissionId = getProjectPermission();
        log.debug("readProjectPermissionId={}", readProjectPermissionId);
    }

    /**
     * Get permission Id for VIEW_VERSION_CONTROL (29) if it is registered or permissions aren't loaded yet,
     * otherwise BROWSE (10).
     */
    private int getProjectPermission() {
        Collection<String> projectPermissions = projectPermissionsCache.getProjectPermissions();
        
        // With no keys available, the version-control id is used, the same as when its key is
        // registered, so checks never fall back to browse just because the cache is empty.
        if (projectPermissions.isEmpty()) {
            return 29;
        }
        
        for (String permission : projectPermissions) {
            if (permission.equals(VIEW_VERSION_CONTROL_KEY)) {
                return 29;
            }
        }
        // Reached only when keys are present and none of them equals VIEW_DEV_TOOLS.
        return 10;
    }

    public boolean hasReadAccess(Long issueId, ApplicationUser user) {
        // The issue is fetched as this user, so it may come back null, and hasReadAccess then
        // denies.
        Issue issue = issueService.getIssue(user, issueId).getIssue();
        return hasReadAccess(issue, user);
    }

    public boolean hasReadAccess(String issueKey, ApplicationUser user) {
        Issue issue = issueService.getIssue(user, issueKey).getIssue();
        return hasReadAccess(issue, user);
    }

    public boolean hasReadAccessByProject(Long projectId, ApplicationUser user) {
        Project project = projectService.getProjectById(user, projectId).getProject();
        return hasReadAccessByProject(project, user);
    }

    public boolean hasAdminProjectAccessByIssueKey(String issueKey, ApplicationUser user) {
        Issue issue = issueService.getIssue(user, issueKey).getIssue();
        // Needs the project administration permission on the issue's project; unlike the read
        // checks, a null user is passed on to the permission manager.
        return issue != null && permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, issue, user);
    }

    public boolean hasReadAccessByProject(Project project, ApplicationUser user) {
        // A project the service could not resolve for this user arrives as null and is denied.
        if (project == null) {
            return false;
        }
        return permissionManager.hasPermission(getProjectPermission(), project, user);
    }

    public Collection<SingleGitManager> getAccessedRepositoriesForUser(ApplicationUser user) {

        List<Project> userProjects = projectService.getAllProjects(user).getReturnedValue();
        // A set, so each readable project id is kept once.
        Set<Long> userProjectIds = new HashSet<Long>();
        for (Project project : userProjects) {
            if (hasReadAccessByProject(project, user)) {
                userProjectIds.add(project.getId());
            }
        }

        // Non-admins with no readable project get an empty list; an admin in that state still
        // reaches the manager call, with an empty id set.
        if (userProjectIds.isEmpty() && !hasAdminAccess(user)) {
            return Collections.emptyList();
        }

        Collection<SingleGitManager> mappedRepositories = multipleGitRepositoryManager.getMappingRepositoriesForProject(userProjectIds);

        return mappedRepositories;
    }

    public boolean hasReadAccessByRepository(Integer repositoryId, ApplicationUser user) {
        log.debug("Checking whether user {} hasReadAccessByRepository repositoryId = {}", user == null ? "Anonymous" : user.getKey(), repositoryId);
        // Read access to a repository exists exactly when at least one readable project maps it.
        return getFirstProjectForRepository(repositoryId, user) != null;
    }

    public Long getFirstProjectForRepository(Integer repositoryId, ApplicationUser user) {
        // The null check hands the user on unchanged, so an anonymous user gets whatever projects
        // the service returns for null.
        List<Project> userProjects = projectService.getAllProjects(user == null ? null : user).getReturnedValue();

        for (Project project : userProjects) {
            // Passes true, while hasDiffAccessByRepository passes false, so the two checks may see
            // different mapping sets for the same project.
            Collection<SingleGitManager> mappedRepositories = multipleGitRepositoryManager.getMappingRepositoriesForProject(project.getId(), true);

            String userName = user == null ? "Anonymous" : user.getKey();
            log.debug("userKey={},repoId={}: User {} can see a project with id = {} having {} mapped repositories", userName, repositoryId, userName, project.getId(), mappedRepositories.size());
            boolean hasReadAccess = hasReadAccessByProject(project, user);
            // Compares against the manager object looked up for repositoryId, so a match depends
            // on how SingleGitManager defines equality.
            boolean hasMappedRepositories = mappedRepositories.contains(multipleGitRepositoryManager.getGitManager(repositoryId));
            log.debug("userKey={},repoId={},projectId={}: hasReadAccess = {}, hasMappedRepositories = {}", userName, repositoryId, project.getId(), hasReadAccess, hasMappedRepositories);

            // The first project in service order that is both readable and maps the repository
            // wins; later projects are not checked.
            if (hasReadAccess && hasMappedRepositories) {
                return project.getId();
            }
        }
        return null;
    }

    public boolean hasDiffAccessByRepository(Integer repositoryId, ApplicationUser user) {
        List<Project> userProjects = projectService.getAllProjects(user).getReturnedValue();

        for (Project project : userProjects) {
            Collection<SingleGitManager> mappedRepositories = multipleGitRepositoryManager.getMappingRepositoriesForProject(project.getId(), false);
            // The mapping lookup runs for every project, before the read check.
            if (hasReadAccessByProject(project, user) &&
                    mappedRepositories.contains(multipleGitRepositoryManager.getGitManager(repositoryId))) {
                return true;
            }
        }
        return false;
    }

    public Collection<SingleGitManager> getRepositoriesForProject(@Nullable Long projectId, ApplicationUser user) {
        Collection<SingleGitManager> repositories;

        // Admins start from every repository; others start from the union of the false-flag
        // mappings of their readable projects.
        if (hasAdminAccess(user)) {
            repositories = multipleGitRepositoryManager.getSingleGitManagerList();
        } else {
            repositories = getDiffAccessedRepositoriesForUser(user);
        }

        // With a project id, the result narrows to that project's true-flag mappings that are also
        // in the starting set. For example, an admin with repositories A, B and C and project
        // mappings A and B gets A and B. retainAll edits the collection returned by the manager in
        // place.
        if(projectId != null) {
            Collection<SingleGitManager> projectRepositories = multipleGitRepositoryManager.getMappingRepositoriesForProject(projectId, true);
            projectRepositories.retainAll(repositories);
            repositories = projectRepositories;
        }

        return repositories;
    }

    public Collection<SingleGitManager> getRepositoriesForProject(@Nullable String issueKey, ApplicationUser user) {
        Issue issue = issueService.getIssue(user, issueKey).getIssue();

        // An issue key that does not resolve for this user yields an empty list rather than the
        // unfiltered set.
        if (issue==null) {
            return Collections.EMPTY_LIST;
        }

        return getRepositoriesForProject(issue.getProjectId(), user);
    }

    public Collection<SingleGitManager> getDiffAccessedRepositoriesForUser(ApplicationUser user) {
        // A HashSet, so a repository mapped to several readable projects appears once.
        Collection<SingleGitManager> res = new HashSet<SingleGitManager>();
        List<Project> userProjects = getProjectsWithReadAccess(user);

        for (Project project : userProjects) {
            Collection<SingleGitManager> mappedRepositories = multipleGitRepositoryManager.getMappingRepositoriesForProject(project.getId(), false);
            res.addAll(mappedRepositories);
        }

        return res;
    }

    public boolean hasAdminAccess() {
        return hasAdminAccess(getCurrentUser());
    }

    public ApplicationUser getCurrentUser() {
        return jiraAuthenticationContext.getLoggedInUser();
    }

    public boolean hasAccessToReindex(Integer repoId) {
        //admin can reindex all repositories
        if (hasAdminAccess()) {
            return true;
        }

        // A non-admin with a repository id needs read access to that repository through some
        // mapped project. Without an id, the number of repositories reachable for the user must
        // equal the total: 3 of 4 reachable refuses reindexing.
        if (repoId != null) {//non-admin user can reindex a repository he has read access to
            return hasReadAccessByRepository(repoId, getCurrentUser());
        }

        //non-admin user can reindex only if he has access to all repositories
        return getAccessedRepositoriesForUser(getCurrentUser()).size() == multipleGitRepositoryManager.getSingleGitManagerList().size();
    }

    @Override
    public ApplicationUser getSystemAdmin() {
        // The cached user is kept only while the user manager still reports it, by name, as a
        // system admin; otherwise it is dropped and looked up again.
        if (cachedAdminUser != null) {
            if (userManager.isSystemAdmin(cachedAdminUser.getName())) {
                return cachedAdminUser;
            }

            cachedAdminUser = null;
        }

        // Only the first group holding the system admin permission is used, and its first member
        // becomes the cached admin. If that group has no users, null is returned even when other
        // groups have some.
        Collection<Group> adminGroups = globalPermissionManager.getGroupsWithPermission(GlobalPermissionKey.SYSTEM_ADMIN);

        if (!adminGroups.isEmpty()) {
            Collection<ApplicationUser> sysAdmins = groupManager.getUsersInGroup(adminGroups.iterator().next());

            if (sysAdmins != null && !sysAdmins.isEmpty()) {
                cachedAdminUser = sysAdmins.iterator().next();
                return cachedAdminUser;
            }
        }

        return null;
    }

    public List<Project> getProjectsWithReadAccess(ApplicationUser user) {
        // Uses the same read filter as getAccessedRepositoriesForUser, but keeps the Project
        // objects in the order the service returns them.
        final List<Project> all = projectService.getAllProjects(user).getReturnedValue();
        final List<Project> result = new ArrayList<Project>();

        for (final Project project : all) {
            if (hasReadAccessByProject(project, user)) {
                result.add(project);
            }
        }

        return result;
    }

}
