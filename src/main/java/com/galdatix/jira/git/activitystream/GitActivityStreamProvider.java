/*
 * Feeds git commits into the activity stream. Each feed request becomes a cancellable task. The
 * task first checks that the feature is enabled and licensed. It then reads the activity, issue,
 * user and project filters and turns them into index query arguments: user names become email
 * addresses, and projects become the readable set with every key each one has. The revision index
 * returns the matching log entries. ChangesHelper turns them into RevisionData using the
 * repositories mapped to the selected projects. Each RevisionData becomes one StreamsEntry, with a
 * CommitActivityRenderer that renders it on demand.
 */
package com.galdatix.jira.git.activitystream;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.ActivityVerbs;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsException;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.ImmutableNonEmptyList;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.CancellableTask;
import com.atlassian.streams.spi.CancelledException;
import com.atlassian.streams.spi.Filters;
import com.atlassian.streams.spi.StandardStreamsFilterOption;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.streams.spi.UserProfileAccessor;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.bean.AuthorInfo;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;
import com.galdatix.jira.git.licensing.LicensingUtils;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.JiraUtilsImpl;
import com.galdatix.jira.git.utils.UrlManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitActivityStreamProvider implements StreamsActivityProvider {
    
    private static final Logger log = LoggerFactory.getLogger(GitActivityStreamProvider.class);
    private static final String STREAM_FEED_NAME = "Git Plugin Feed";
    private static final String APPLICATION_TYPE = "bbb-gp";
    private static final String UNVISIBLE_URL = "http://vendor.example/documentation.html";
    private static final URI NONE_URI = URI.create("#");
    
    private static Function<Project, String> GET_PROJECT_KEYS = new Function<Project, String>() {
        @Override
        public String apply(Project project) {
            return project.getKey();
        }
    };
    /**
     * Guava function that maps a project to its id; it is used with Collections2.transform when
     * the project id set is built.
     */
    private static Function<Project, Long> GET_PROJECT_IDS = new Function<Project, Long>() {
        @Override
        public Long apply(Project project) {
            return project.getId();
        }
    };

    /**
     * Shared feed with no entries and no total count; every early exit returns this same instance.
     */
    private static final StreamsFeed EMPTY_STREAM = new StreamsFeed(STREAM_FEED_NAME, 
            Collections.<StreamsEntry> emptyList(), Option.none(Integer.class));
    
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final UserProfileAccessor userProfileAccessor;
    private final GitPluginIndexManager indexManager;
    private final RevisionIndexer revisionIndexer;
    private final ChangesHelper changesHelper;
    private final GitPluginPermissionManager permissionManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final UrlManager urlManager;
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    private final SoyTemplateRenderer soyRenderer;
    private final BuildProperties buildProperties;
    private final JiraWebResourceManager webResourceManager;
    private final IssueService issueService;
    private final ProjectManager projectManager;
    private final PluginLicenseManager licenseManager;
    
    public GitActivityStreamProvider(JiraAuthenticationContext jiraAuthenticationContext, 
                                     MultipleGitRepositoryManager multipleGitRepositoryManager, 
                                     UserProfileAccessor userProfileAccessor, 
                                     GitPluginIndexManager indexManager, RevisionIndexer revisionIndexer, 
                                     ChangesHelper changesHelper, GitPluginPermissionManager permissionManager, 
                                     GlobalSettingsManager globalSettingsManager, GitJiraUsersUtil gitJiraUsersUtil, 
                                     UrlManager urlManager, TemplateRenderer templateRenderer, I18nResolver i18nResolver,
                                     SoyTemplateRenderer soyRenderer, BuildProperties buildProperties,
                                     JiraWebResourceManager webResourceManager, IssueService issueService, 
                                     ProjectManager projectManager, PluginLicenseManager licenseManager) {
        
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.userProfileAccessor = userProfileAccessor;
        this.indexManager = indexManager;
        this.revisionIndexer = revisionIndexer;
        this.changesHelper = changesHelper;
        this.permissionManager = permissionManager;
        this.globalSettingsManager = globalSettingsManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.urlManager = urlManager;
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.soyRenderer = soyRenderer;
        this.buildProperties = buildProperties;
        this.webResourceManager = webResourceManager;
        this.issueService = issueService;
        this.projectManager = projectManager;
        this.licenseManager = licenseManager;
    }

    
    @Override
    public CancellableTask<StreamsFeed> getActivityFeed(final ActivityRequest activityRequest) throws StreamsException {
        return new CancellableTask<StreamsFeed>() {
            // Set by cancel and read by call, possibly from different threads, so an AtomicBoolean
            // is used for visibility.
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            
            @Override
            public StreamsFeed call() throws Exception {
                // When the stream is switched off in global settings or the license check fails,
                // nothing is queried and the feed is empty.
                if (!globalSettingsManager.getEnabledActivityStream() ||
                     !LicensingUtils.isLicensed(licenseManager)) {
                    return EMPTY_STREAM;
                }
                // Passed on to the index query as its result limit, so the number of entries
                // depends on what the index returns under this cap.
                final int maxResults = activityRequest.getMaxResults();
                ApplicationUser currentUser = permissionManager.getCurrentUser();
                
                final long startTime = System.currentTimeMillis();
                log.debug("activity stream block generation: starting ...");
                
                Set<String> allowedEntryTypes = Filters.getIsValues(activityRequest.getProviderFilters().get("activity".toString()));
                Set<String> rejectedEntryTypes = Filters.getNotValues(activityRequest.getProviderFilters().get("activity".toString()));
                // An explicit not filter on commits wins over everything else and yields an empty
                // feed.
                if (rejectedEntryTypes.contains(GitActivityObjectTypes.COMMIT_KEY)) {
                    return EMPTY_STREAM;
                }
                // An empty is list means no restriction; a non-empty list without the commit key
                // means commits were not asked for. For example, is {issue:post} returns empty,
                // while is {} or is {commit:post} goes on.
                if (!allowedEntryTypes.isEmpty() && !allowedEntryTypes.contains(GitActivityObjectTypes.COMMIT_KEY)) {
                    return EMPTY_STREAM;
                }
                
                // Issue key filters go to the index query as they are; nothing here validates or
                // resolves them.
                final Set<String> allowedIssueKeys = Filters.getIsValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));
                final Set<String> rejectedIssueKeys = Filters.getNotValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));
                Set<String> allowedUserKeys = Filters.getIsValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey()));
                Set<String> rejectedUserKeys = Filters.getNotValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey()));
                
                // The index is queried by author email, so Jira user names from the user filter
                // are turned into email addresses first; names with no known email are dropped.
                final Set<String> allowedUserEmails = getUsersKeys(allowedUserKeys);
                final Set<String> rejectedUserEmails = getUsersKeys(rejectedUserKeys);
                log.debug("activity stream block generation: parsed user filter - {} msec", 
                          (System.currentTimeMillis() - startTime));
                
                // Readable projects after the project key is and not filters are applied; both the
                // key set and the id set below come from this one collection.
                Collection<Project> projects = getFilteredProjectKeys(activityRequest, currentUser);
                final Set<String> projectKeys = getProjectKeysFullList(projects);
                // Copying into a HashSet forces the lazy view from Collections2.transform and
                // removes duplicate ids.
                final Set<Long> projectIds = new HashSet<Long>();
                projectIds.addAll(Collections2.transform(projects, GET_PROJECT_IDS));
                log.debug("activity stream block generation: parsed project filter - {} msec", (System.currentTimeMillis() - startTime));
                log.debug("activity stream block generation: allowedIssueKeys - {}, rejectedIssueKeys - {}, allowedUserKeys - {}, rejectedUserKeys - {}, projectIds - {}",
                          new Object[]{allowedIssueKeys.size(), rejectedIssueKeys.size(), allowedUserKeys.size(), rejectedUserKeys.size(), projectIds.size()});
                ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
                // One index query applies the project, user and issue filters and the limit
                // together, for the logged-in user.
                List<RevisionInfo> lastLogEntries = indexManager.getLogEntriesByFilters(projectKeys, allowedUserEmails, 
                                                                                        rejectedUserEmails, 
                                                                                        allowedIssueKeys, 
                                                                                        rejectedIssueKeys, 
                                                                                        user, maxResults);
                
                log.debug("activity stream block generation: retrived git log entries matching filters - {} msec", (System.currentTimeMillis() - startTime));
                
                // A null result from the index means there is nothing to show, not an error.
                if (lastLogEntries == null) {
                    return EMPTY_STREAM;
                }
                // Cancellation is checked only here, after the index query; a cancel that arrives
                // later still lets the feed finish building.
                if (cancelled.get()) {
                    throw new CancelledException();
                }
                // The set removes repository managers that are mapped to more than one of the
                // selected projects.
                Set<SingleGitManager> mappingRepositories = new HashSet<SingleGitManager>(multipleGitRepositoryManager.getMappingRepositoriesForProject(projectIds));
                log.debug("activity stream block generation: retrived MappingRepositoriesForProject - {} msec", (System.currentTimeMillis() - startTime));
                List<RevisionData> buildGitRevisionsData = changesHelper.buildGitRevisionsData(indexManager, revisionIndexer, lastLogEntries, mappingRepositories);
                log.debug("activity stream block generation: built git revision data - {} msec", (System.currentTimeMillis() - startTime));
                List<StreamsEntry> entries = new ArrayList<StreamsEntry>();
                // Builds one entry per revision, in the order ChangesHelper returned them.
                for (RevisionData revisionData : buildGitRevisionsData) {
                    entries.add(buildStreamsEntry(revisionData));
                }
                log.debug("activity stream block generation: built stream entires - {} msec", (System.currentTimeMillis() - startTime));
                return new StreamsFeed(STREAM_FEED_NAME, entries, Option.none(Integer.class));
                
            }

            @Override
            public CancellableTask.Result cancel() {
                cancelled.set(true);
                return Result.CANCELLED;
            }
        };
        
    }
    
    
    /**
     * Works out which projects to search. With no is keys it starts from every project the user
     * can read. Otherwise it keeps only the readable projects whose key is listed, so listed keys
     * the user cannot read are dropped without notice. It then removes any project whose key is in
     * the not list. For example, readable {A,B,C}, is {A,B} and not {B} give {A}.
     */
    private Collection<Project> getFilteredProjectKeys(ActivityRequest activityRequest, ApplicationUser currentUser) {
        Set<String> projectKeys = Filters.getIsValues(activityRequest.getStandardFilters().get("key"));
        Set<String> rejectedProjectKeys = Filters.getNotValues(activityRequest.getStandardFilters().get("key"));
        Collection<Project> projects = new ArrayList<Project>();
        if (projectKeys == null || projectKeys.isEmpty()) {
            projects = permissionManager.getProjectsWithReadAccess(currentUser);
        } else {
            final Collection<Project> accessableProjects = permissionManager.getProjectsWithReadAccess(currentUser);
            for (Project project : accessableProjects) {
                if (projectKeys.contains(project.getKey())) {
                    projects.add(project);
                }
            }
        }
        if (rejectedProjectKeys != null && !rejectedProjectKeys.isEmpty()) {
            Iterator<Project> projectIter = projects.iterator();
            while(projectIter.hasNext()) {
                String projectKey = projectIter.next().getKey();
                if (rejectedProjectKeys.contains(projectKey)) {
                    projectIter.remove();
                }
            }
        }
        return projects;
    }
    
    
    /**
     * Collects every key ProjectManager reports for each project id, not just the current key.
     * Index entries recorded under another key of the same project then still match the query.
     */
    private Set<String> getProjectKeysFullList(Collection<Project> projects) {
        Set<String> res = new HashSet<String>();
        for (Project project : projects) {
           Long projectId = project.getId();
           res.addAll(projectManager.getAllProjectKeys(projectId));
        }
        return res;
    }
    
    
    
    /**
     * Maps each Jira user name to the email of its author info. Names with no author info or no
     * email are skipped, so the result can be smaller than the input, or empty.
     */
    private Set<String> getUsersKeys(Set<String> userKeys) {
        Set<String> userEmails = new HashSet<String>();
        for (String userKey : userKeys) {
            AuthorInfo userInfo = gitJiraUsersUtil.getAuthorInfoByJiraName(userKey);
            if (userInfo != null && userInfo.getEmail() != null) {
                userEmails.add(userInfo.getEmail());
            }
        }
        return userEmails;
        
    }
    
    
    private List<String> getListOfStringIds(ActivityRequest activityRequest, String key) {
        List<String> result = new ArrayList<String>();
        Collection<Pair<StreamsFilterType.Operator, Iterable<String>>> options = activityRequest.getStandardFilters().get(key);
        
        for (Pair<StreamsFilterType.Operator, Iterable<String>> pair : options) {
            StreamsFilterType.Operator operator = pair.first();
            if (operator != StreamsFilterType.Operator.IS) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
            for (String value : pair.second()) {
                result.add(value);
            }
        }
        if (result.size() > 1) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        return result;
    }
    
    
    /**
     * Builds one stream entry for a revision. It resolves the author profile and the issues named
     * in the commit message. It fills a CommitActivity for the renderer and then assembles the
     * entry: the commit hash serves as both the entry id and the activity object id, and three
     * links are added, one icon and two stylesheets.
     */
    private StreamsEntry buildStreamsEntry(RevisionData revisionData) { 
        final String commitHash = revisionData.getCommitId();
        final String authorEmail = revisionData.getAuthor().getEmail();
        final String authorName = revisionData.getAuthor().getUserName();
        UserProfile authorUserProfile = getUserProfileByEmailOrName(authorEmail, authorName);

        ApplicationUser currentUser = permissionManager.getCurrentUser();
        
        // Issue keys are taken from the raw full commit message and looked up as the current user;
        // the HashSet merges repeated mentions of one issue.
        List<String> issueKeys = JiraUtilsImpl.getIssueKeysFromString(revisionData.getRawCommitFullMessage());
        Set<Issue> issues = new HashSet<Issue>();
        for (String issueKey : issueKeys) {
            issues.add(issueService.getIssue(currentUser, issueKey).getIssue());
        }
        // drop keys that did not resolve to a visible issue
        issues.remove(null);
        
        // Carries what the renderer needs, including the Jira base URL that the renderer uses to
        // build the commit link.
        final CommitActivity commitActivityInfo = new CommitActivity();
        commitActivityInfo.setBaseUrl(urlManager.getJiraBaseUrl());
        commitActivityInfo.setAuthorName(revisionData.getAuthor().getDisplayName());
        commitActivityInfo.setAuthorProfileUrl(revisionData.getAuthor().getProfileUrl());
        commitActivityInfo.setRepoId(revisionData.getRepository().getRepoIdInt());
        commitActivityInfo.setIssues(issues);
        commitActivityInfo.setCommitHash(commitHash);
        commitActivityInfo.setCommitData(revisionData);
        
        StreamsEntry.Renderer renderer = new CommitActivityRenderer(commitActivityInfo, soyRenderer, 
                                                                    buildProperties, templateRenderer);
        
        // Tags the entry with the commit object type, with the hash as its id and an empty
        // alternate link.
        StreamsEntry.ActivityObject activityObject = new StreamsEntry.ActivityObject(StreamsEntry.ActivityObject.params()
                .id(commitHash).alternateLinkUri(URI.create("")).activityObjectType(GitActivityObjectTypes.commit()));
        
        ActivityVerb verb = ActivityVerbs.like();
        
        // The commit hash is turned into a URI for the entry id. The posted date comes from the
        // revision's time in milliseconds. The author list holds exactly the one profile resolved
        // above.
        StreamsEntry streamsEntry = new StreamsEntry(StreamsEntry.params().id(URI.create(commitHash))
                                            .postedDate(new DateTime(revisionData.getTimePerformed().getTime()))
                                            .authors(ImmutableNonEmptyList.of(authorUserProfile))
                                            .alternateLinkUri(NONE_URI)
                                            .renderer(renderer)
                                            .addActivityObject(activityObject)
                                            .applicationType(APPLICATION_TYPE)
                                            .verb(verb)
                                            .addLink(URI.create(webResourceManager.getStaticPluginResource(
                                                    buildProperties.getPluginResourceKey("block-activity-stream"),
                                                    "activity-stream-plugin-icon16.png", UrlMode.ABSOLUTE)),
                                                    "http://streams.atlassian.com/syndication/icon", 
                                                    Option.option(i18nResolver.getText("bbb.gp.activitystream.icon.tooltip")))
                                            .addLink(URI.create(webResourceManager.getStaticPluginResource(
                                                     buildProperties.getPluginResourceKey("block-activity-stream"),
                                                     "activity-stream-common.css", UrlMode.ABSOLUTE)),
                                                     "http://streams.atlassian.com/syndication/css", 
                                                      Option.<String>none())
                                            .addLink(URI.create(webResourceManager.getStaticPluginResource(
                                                     buildProperties.getPluginResourceKey("block-activity-stream"),
                                                     "bundled-activity-stream.css", UrlMode.ABSOLUTE)),
                                                     "http://streams.atlassian.com/syndication/css", 
                                                      Option.<String>none()),
                                      i18nResolver);
        
        return streamsEntry;
    }

    /**
     * Prefers the Jira user linked to the commit email. For example, if the email maps to the Jira
     * user jsmith, the profile for jsmith is returned even when the git name differs. With a null
     * email, or no matching user, the git author name is looked up as given.
     */
    private UserProfile getUserProfileByEmailOrName(String email, String userName) {
        if (email != null) {
            ApplicationUser user = gitJiraUsersUtil.getUserByEmail(email);

            userName = (user == null) ? userName : user.getName();
        }

        return userProfileAccessor.getUserProfile(userName);
    }

}
