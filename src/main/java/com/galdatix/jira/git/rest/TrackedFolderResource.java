/*
 * Exposes admin-facing REST endpoints under /trackedfolders for registering a remote Git hosting
 * integration, scanning it asynchronously, polling that scan, and paging through the repositories
 * an integration holds. Request bodies arrive as TrackedFolderRequest, and their type string is
 * resolved to an IntegrationType through integrationPropertiesHolder. They then go either to
 * MultipleGitRepositoryManager, which creates an aggregated manager, or to AsyncTaskHelper, which
 * starts a scan and returns a task id. The client polls scan/{taskId} with that id, and the poll
 * reads the progress analyser cached under it. The repos and data endpoints look up an existing
 * aggregated manager by id and return filtered, sorted, paged views, with dates rendered for the
 * logged-in user's time zone and locale.
 */
package com.galdatix.jira.git.rest;

import org.apache.commons.lang.StringUtils;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.I18nBean;
import com.google.common.collect.Collections2;
import com.google.common.collect.ComparisonChain;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.async.AsyncProcessor;
import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.async.ScanningProgressAnalyser;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.params.MissingRequiredParameterException;
import com.galdatix.jira.git.exception.repository.IsNotIntegrationException;
import com.galdatix.jira.git.exception.repository.NoSuchRepoException;
import com.galdatix.jira.git.exception.repository.ScanErrorsException;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.GitManagerStatusCalculator;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.RepositoryStatus;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.IntegrationPropertiesHolder;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.revisions.ReindexProgressAnalyser;
import com.galdatix.jira.git.revisions.ReindexProgressMonitor;
import com.galdatix.jira.git.revisions.RevisionIndexer;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@Path("/trackedfolders")
public class TrackedFolderResource {
    /**
     * Used only by formatDate. The trailing ZZZ appends a numeric zone offset such as +0200
     * directly after the seconds, with no separating space.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZZZ";
    /**
     * Source of aggregated managers, looked up by tracked folder id. It also derives default
     * display names for the paths a scan discovers.
     */
    private final MultipleGitRepositoryManager manager;
    private final GitPluginPermissionManager permissionManager;
    private final TimeZoneManager timeZoneManager;
    private final IntegrationPropertiesHolder integrationPropertiesHolder;
    private final AsyncTaskHelper asyncTaskHelper;
    private final I18nHelper i18nHelper;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final RevisionIndexer revisionIndexer;
    private final AsyncProcessor asyncProcessor;

    /**
     * Orders sub-repositories by display name using String natural order, which is case-sensitive,
     * so "Zeta" sorts before "alpha". compareTo is called on the names, so they must be non-null.
     */
    private static final Comparator<SingleGitManager> ALPHABETICAL_ORDERING = new Comparator<SingleGitManager>() {
        @Override
        public int compare(SingleGitManager o1, SingleGitManager o2) {
            return ComparisonChain.start()
                    .compare(o1.getDisplayName(), o2.getDisplayName())
                    .result();
        }
    };
    /**
     * Same ordering as above, applied to the lightweight Repository views that transform builds
     * from scanned paths.
     */
    private static final Comparator<Repository> ALPHABETICAL_REPOSITORY_ORDERING = new Comparator<Repository>() {
        @Override
        public int compare(Repository o1, Repository o2) {
            return ComparisonChain.start()
                    .compare(o1.getDisplayName(), o2.getDisplayName())
                    .result();
        }
    };

    /**
     * Only stores the collaborators. The resource keeps no per-request state, so every endpoint
     * builds its answer from these services alone.
     */
    public TrackedFolderResource(MultipleGitRepositoryManager manager,
                                 GitPluginPermissionManager permissionManager,
                                 TimeZoneManager timeZoneManager,
                                 IntegrationPropertiesHolder integrationPropertiesHolder,
                                 AsyncTaskHelper asyncTaskHelper,
                                 I18nHelper i18nHelper,
                                 DateTimeFormatterFactory dateTimeFormatterFactory,
                                 RevisionIndexer revisionIndexer,
                                 AsyncProcessor asyncProcessor) {

        this.manager = manager;
        this.permissionManager = permissionManager;
        this.timeZoneManager = timeZoneManager;
        this.integrationPropertiesHolder = integrationPropertiesHolder;
        this.asyncTaskHelper = asyncTaskHelper;
        this.i18nHelper = i18nHelper;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.revisionIndexer = revisionIndexer;
        this.asyncProcessor = asyncProcessor;
    }

    /**
     * Payload of the add and repos endpoints. The success flag and message are inherited from
     * DefaultRestResponse. NON_NULL drops object fields that were never set, such as origin or
     * lastScanned, while primitives like timeZoneOffset and totalCount are always written, as 0
     * when unset.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class TrackedFolderResponse extends DefaultRestResponse {
        private Integer trackedFolderId;
        private String origin;
        private String root;
        private String displayName;
        private Date lastScanned;
        private List<Repository> repositories;
        /**
         * Whole hours with the sign inverted, as produced by getJsTimeZoneOffset.
         */
        private int timeZoneOffset;
        /**
         * Number of repositories that matched the filter before paging, which the client needs to
         * compute page counts.
         */
        private int totalCount;
        private IntegrationType integrationType;
        private boolean needDisabledSslVerification = false;

        public Integer getTrackedFolderId() {
            return trackedFolderId;
        }

        public void setTrackedFolderId(Integer trackedFolderId) {
            this.trackedFolderId = trackedFolderId;
        }

        public List<Repository> getRepositories() {
            return repositories;
        }

        public void setRepositories(List<Repository> repositories) {
            this.repositories = repositories;
        }

        public String getRoot() {
            return root;
        }

        public void setRoot(String root) {
            this.root = root;
        }

        public Date getLastScanned() {
            return lastScanned;
        }

        public void setLastScanned(Date lastScanned) {
            this.lastScanned = lastScanned;
        }

        public int getTimeZoneOffset() {
            return timeZoneOffset;
        }

        public void setTimeZoneOffset(int timeZoneOffset) {
            this.timeZoneOffset = timeZoneOffset;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getOrigin() {
            return origin;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public IntegrationType getIntegrationType() {
            return integrationType;
        }

        public void setIntegrationType(IntegrationType integrationType) {
            this.integrationType = integrationType;
        }

        public void setNeedDisabledSslVerification(boolean needDisabledSslVerification) {
            this.needDisabledSslVerification = needDisabledSslVerification;
        }

        public boolean isNeedDisabledSslVerification() {
            return needDisabledSslVerification;
        }
    }

    /**
     * JSON body accepted by both add and scan. Unknown properties are ignored rather than
     * rejected, so extra client fields do no harm.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class TrackedFolderRequest {
        private String origin;
        private String type;
        /**
         * Defaults to an empty string rather than null. StringUtils.isEmpty treats an omitted
         * username the same as a blank one either way.
         */
        private String username = "";
        private String password;
        private String pat;
        private boolean disableSslVerification;
        /**
         * Never inspected here; it is passed unchanged into the service properties in add and into
         * the scan task in scan.
         */
        private String gitLabScanQueryParams;
        private String tfsCollection;


        public TrackedFolderRequest() {
        }

        public TrackedFolderRequest(String origin, String type, String username, String password, String pat) {
            this.origin = origin;
            this.password = password;
            this.type = type;
            this.username = username;
            this.pat = pat;
        }

        /**
         * Delegates to the five-argument constructor first, then sets the two optional settings;
         * tfsCollection can only be set via its setter.
         */
        public TrackedFolderRequest(String origin, String type, String username, String password, String pat, boolean disableSslVerification, String gitLabScanQueryParams) {
            this(origin, type, username, password, pat);
            this.disableSslVerification = disableSslVerification;
            this.gitLabScanQueryParams = gitLabScanQueryParams;
        }

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getPat() {
            return pat;
        }

        public void setPat(String pat) {
            this.pat = pat;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public boolean isDisableSslVerification() {
            return disableSslVerification;
        }

        public void setDisableSslVerification(boolean disableSslVerification) {
            this.disableSslVerification = disableSslVerification;
        }

        public String getGitLabScanQueryParams() {
            return gitLabScanQueryParams;
        }

        public void setGitLabScanQueryParams(String gitLabScanQueryParams) {
            this.gitLabScanQueryParams = gitLabScanQueryParams;
        }

        public String getTfsCollection() {
            return tfsCollection;
        }

        public void setTfsCollection(String tfsCollection) {
            this.tfsCollection = tfsCollection;
        }
    }

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class ScanTrackedFolderResponse {
        private boolean success = true;
        private String taskId;

        /**
         * success is always true here; a scan that cannot be started surfaces as an exception from
         * scan instead.
         */
        public ScanTrackedFolderResponse(String taskId) {
            this.taskId = taskId;
            this.success = true;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    /**
     * Reply to a scan poll. repositories starts as an empty list, so an unfinished scan serializes
     * it as [] rather than omitting it.
     */
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class ScanTrackedFolderStatusResponse extends DefaultRestResponse {
        private boolean finished;
        private String taskId;
        /**
         * 100 once the analyser reports finished, otherwise the analyser's own full percent.
         */
        private Double lastOperationPercent;
        /**
         * Progress messages from the current monitor, each mapped to a numeric value. Filled only
         * when the monitor has no error entries.
         */
        private Map<String, Double> messages;
        private boolean needDisabledSslVerification = false;
        private List<Repository> repositories = Collections.emptyList();

        public ScanTrackedFolderStatusResponse() {
        }

        /**
         * Lets a failure be reported through the inherited DefaultRestResponse error handling.
         */
        public ScanTrackedFolderStatusResponse(Throwable ex) {
            super(ex);
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getTaskId() {
            return taskId;
        }

        public void setLastOperationPercent(Double lastOperationPercent) {
            this.lastOperationPercent = lastOperationPercent;
        }

        public void setMessages(Map<String, Double> messages) {
            this.messages = messages;
        }

        public Map<String, Double> getMessages() {
            return messages;
        }

        public boolean isNeedDisabledSslVerification() {
            return needDisabledSslVerification;
        }

        public void setNeedDisabledSslVerification(boolean needDisabledSslVerification) {
            this.needDisabledSslVerification = needDisabledSslVerification;
        }

        public List<Repository> getRepositories() {
            return repositories;
        }

        public void setRepositories(List<Repository> repositories) {
            this.repositories = repositories;
        }
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response add(TrackedFolderRequest request) throws AccessDeniedException, UnsupportedEncodingException {
        String origin = request.getOrigin();
        // A missing type becomes null here and is rejected only after the permission check below.
        IntegrationType type = request.getType() == null ? null : integrationPropertiesHolder.getIntegrationType(request.getType());
        String username = request.getUsername();
        String password = request.getPassword();
        String pat = request.getPat();
        boolean disableSslVerification = request.isDisableSslVerification();
        String gitLabScanQueryParams = request.getGitLabScanQueryParams();

        // Permission is checked before the type is validated, so a non-admin caller gets
        // AccessDeniedException even for a malformed request.
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        if (type == null) {
            throw new MissingRequiredParameterException("type");
        }

        // Unlike scan, add applies no per-type credential rules; every credential field from the
        // request goes into the properties as given.
        final ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(type, origin, username, password, pat, disableSslVerification, gitLabScanQueryParams, request.getTfsCollection());

        // The manager creates and registers the integration; the id, root and display name in the
        // reply are read back from the result.
        final AggregatedGitManager aggregatedManager = manager.addAggregatedManager(props);

        final TrackedFolderResource.TrackedFolderResponse response = new TrackedFolderResource.TrackedFolderResponse();
        response.setTrackedFolderId(aggregatedManager.getId());
        response.setRoot(aggregatedManager.getRoot());
        response.setDisplayName(aggregatedManager.getDisplayName());
        response.setIntegrationType(type);
        response.setSuccess(true);
        return Response.ok(response).build();
    }

    /**
     * Filters, counts, sorts, pages and then renders the sub-repositories. For example, with 25
     * matches, offset 20 and limit 10, start is 20 and end is 25, giving 5 views and a totalCount
     * of 25. A limit of 0 yields an empty page that still reports the full count.
     */
    private Pair<List<Repository>, Integer> getSubRepositories(GitManager aggregatedManager, int limit, int offset, @Nullable String filter, Boolean sslVerificationInfo) {
        List<SingleGitManager> rawRepositories = aggregatedManager.getRepositories();
        List<SingleGitManager> repositories = rawRepositories;
        // The filter is lowercased and trimmed first. A null or whitespace-only filter therefore
        // disables filtering entirely.
        if (filter != null) {
            filter = filter.toLowerCase().trim();
        }
        if (StringUtils.isNotBlank(filter)) {
            repositories = new ArrayList<SingleGitManager>();
            for (SingleGitManager repo : rawRepositories) {
                // A repository matches on a case-insensitive substring of its display name;
                // failing that, it falls back to the path part of its origin URL. The URL's host
                // is never compared.
                if (repo.getDisplayName().toLowerCase().contains(filter)) {
                    repositories.add(repo);
                } else {
                    // Origins that java.net.URL cannot parse, such as scp-style addresses without
                    // a scheme, throw MalformedURLException. Those repositories are simply skipped
                    // by the path match.
                    try {
                        URL orignUrl = new URL(repo.getOrigin());
                        if (orignUrl.getPath().toLowerCase().contains(filter)) {
                            repositories.add(repo);
                        }
                    } catch (MalformedURLException e) {
                        //ignore
                    }
                }
            }
        }
        // Counted after filtering but before paging, so the total reflects every match and not
        // just the returned page.
        int totalCount = repositories.size();
        // Without a filter this sorts the very list object returned by getRepositories, not a copy
        // made here.
        Collections.sort(repositories, ALPHABETICAL_ORDERING);
        // Both bounds are clamped into [0, size]. For example, offset -5 with limit 10 gives start
        // 0 and end 5, and an offset beyond the size gives an empty page.
        int start = Math.min(Math.max(0, offset), repositories.size());
        int end = Math.min(Math.max(0, offset + limit), repositories.size());
        // subList returns a view of the sorted list; it is only read by the loop below.
        repositories = repositories.subList(start, end);

        // One calculator is shared by every repository on the page.
        final GitManagerStatusCalculator gitManagerStatusCalculator = new GitManagerStatusCalculator(revisionIndexer,
                asyncProcessor);

        List<Repository> views = new ArrayList<Repository>(repositories.size());
        for (SingleGitManager repository : repositories) {
            Repository view = new Repository();
            // Copies the persisted entity's properties into the view before the derived fields
            // below are set.
            views.add((Repository) GProperties.Util.fillProperties(view, repository.getEntity()));
            view.setLastIndexedDate(repository.getLastIndexedDate());
            // The per-repository SSL flag is exposed only when the caller explicitly passes true.
            // Null or false leave the view's default value.
            if (Boolean.TRUE.equals(sslVerificationInfo)) {
                view.setDisableSslVerification(repository.isDisableSslVerification());
            }

            RepositoryStatus status = gitManagerStatusCalculator.getRepoStatus(repository, revisionIndexer, asyncProcessor, false);
            // Status dates are rendered in the logged-in user's relative style; a fresh formatter
            // is obtained for each repository.
            view.setRepoStatus(RepoStatus.buildRepoStatus(status, getDateTimeFormatter(), revisionIndexer, i18nHelper));
        }
        return new ImmutablePair<List<Repository>, Integer>(views, totalCount);
    }

    @POST
    @Path("scan")
    @Produces({MediaType.APPLICATION_JSON})
    public Response scan(TrackedFolderRequest request) throws AccessDeniedException, UnsupportedEncodingException {

        String origin = request.getOrigin();
        IntegrationType type = request.getType() == null ? null : integrationPropertiesHolder.getIntegrationType(request.getType());
        String username = request.getUsername();
        String password = request.getPassword();
        String pat = request.getPat();
        boolean disableSslVerification = request.isDisableSslVerification();
        String gitLabScanQueryParams = request.getGitLabScanQueryParams();

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        if (type == null) {
            throw new MissingRequiredParameterException("type");
        }
        // Applies per-type credential rules and clears the credentials a type does not use. Types
        // without a case here pass through with no checks.
        switch (type) {
            case GITLAB:
            case GITLAB_SERVER:
                // Compares the raw request string, not the resolved enum. A request whose type is
                // "GITLAB_SERVER_LEGACY" lands in one of these GitLab cases and uses username and
                // password instead of a token.
                if ("GITLAB_SERVER_LEGACY".equals(request.getType())) {
                    pat = null;
                    // Reads the request fields directly. These hold the same values as the locals,
                    // and clearing pat just above does not affect this check.
                    if (StringUtils.isEmpty(request.username)) {
                        throw new MissingRequiredParameterException("username");
                    } else if (StringUtils.isEmpty(request.password)) {
                        throw new MissingRequiredParameterException("password");
                    }
                    break;
                } else {
                    // The token path: username and password are dropped so that only the pat
                    // reaches the scan.
                    username = null;
                    password = null;
                    if (StringUtils.isEmpty(request.pat)) {
                        throw new MissingRequiredParameterException("pat");
                    }
                    break;
                }
            // These types require both username and password. Any pat is forwarded untouched.
            case GITHUB:
            case GITHUB_SERVER:
            case TFS_SERVER:
                if (StringUtils.isEmpty(request.username)) {
                    throw new MissingRequiredParameterException("username");
                } else if (StringUtils.isEmpty(request.password)) {
                    throw new MissingRequiredParameterException("password");
                }
                break;
            // VSTS requires a username and a pat; the password is forwarded untouched.
            case VSTS:
                if (StringUtils.isEmpty(request.username)) {
                    throw new MissingRequiredParameterException("username");
                } else if (StringUtils.isEmpty(request.pat)) {
                    throw new MissingRequiredParameterException("pat");
                }
                break;
        }

        // The scan runs asynchronously; only its task id is returned now, and progress is read
        // later through GET scan/{taskId}.
        final String taskId = asyncTaskHelper.doScanning(type, origin, username, password, pat, disableSslVerification, gitLabScanQueryParams, request.getTfsCollection(), true);
        return Response.ok(new ScanTrackedFolderResponse(taskId)).build();
    }

    @GET
    @Path("scan/{taskId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response scan(@PathParam("taskId") String taskId) throws AccessDeniedException, UnsupportedEncodingException, Throwable {
        // The error names "threadId", although the path parameter is called taskId.
        if (null == taskId) {
            throw new MissingRequiredParameterException("threadId");
        }

        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        final TrackedFolderResource.ScanTrackedFolderStatusResponse scanningStatus
                = new TrackedFolderResource.ScanTrackedFolderStatusResponse();

        // The analyser is looked up in the history cache by the id that the POST scan returned.
        ReindexProgressAnalyser analyser = asyncTaskHelper.getAnalysersHistoryCache().getAnalyser(taskId);
        scanningStatus.setFinished(analyser.isFinished());
        scanningStatus.setLastOperationPercent(analyser.isFinished() ? 100. : analyser.getAnalyserParameters().getFullPercent());

        // An analyser that signals SSL verification must be disabled ends the poll at once with
        // success false. Error and message handling below are skipped, so the client can retry
        // with verification disabled.
        if (analyser != null && analyser instanceof ScanningProgressAnalyser) {
            ScanningProgressAnalyser scanningAnalyser = (ScanningProgressAnalyser) analyser;

            scanningStatus.setNeedDisabledSslVerification(scanningAnalyser.getDisableSslVerification());
            if (scanningAnalyser.getDisableSslVerification()) {
                scanningStatus.setSuccess(false);
                scanningStatus.setMessage("need Disabled Ssl Verification");
                return Response.ok(scanningStatus).build();
            }

            // Discovered paths are returned only once the scan has finished; earlier polls keep
            // the empty default list.
            if (analyser.isFinished()) {
                List<Repository> views = transform(((ScanningProgressAnalyser) analyser).getPaths());
                scanningStatus.setRepositories(views);
            }
        }

        ReindexProgressAnalyser.AnalyserParameters analyserParameters = analyser == null ? null : analyser.getAnalyserParameters();
        if (analyserParameters != null) {
            ReindexProgressMonitor monitor = analyserParameters.getCurrentMonitor();
            Map<String, Double> messages = monitor.getMessages();
            // Any error entry ends the poll with an exception. The first entry that carries an
            // exception is rethrown as-is, which is why the method declares Throwable. Otherwise
            // all error messages are joined, so errors "a" and "b" become "a</br>b" in a
            // ScanErrorsException.
            Collection<ReindexProgressMonitor.ProgressEntry> errors = Collections2.filter(monitor.getEntries(), ReindexProgressMonitor.ProgressEntry.FILTER_ERRORS);
            if (!errors.isEmpty()) {
                Collection<String> errorMessages = Collections2.transform(errors, ReindexProgressMonitor.ProgressEntry.GET_MESSAGE);
                Collection<ReindexProgressMonitor.ProgressEntry> errorsWithException = Collections2.filter(monitor.getEntries(), ReindexProgressMonitor.ProgressEntry.FILTER_ERROR_WITH_EXCEPTION);
                if (!errorsWithException.isEmpty()) {
                    throw errorsWithException.iterator().next().getException();
                } else {
                    throw new ScanErrorsException(StringUtils.join(errorMessages, "</br>"));
                }
            }

            // Reached only when no errors were recorded, so messages are never sent alongside a
            // failure.
            scanningStatus.setMessages(messages);
        }
        scanningStatus.setSuccess(true);
        scanningStatus.setTaskId(taskId);
        return Response.ok(scanningStatus).build();
    }

    /**
     * Collects each entry's message in the collection's iteration order. Empty input gives an
     * empty list.
     */
    List<String> convertToList(Collection<ReindexProgressMonitor.ProgressEntry> errors) {
        List<String> res = new ArrayList<String>();
        for (ReindexProgressMonitor.ProgressEntry error : errors) {
            res.add(error.getMessage());
        }
        return res;
    }

    /**
     * Builds minimal views holding just the scanned path as root and the manager's default display
     * name for it. The final sort makes the Set's iteration order irrelevant.
     */
    private List<Repository> transform(Set<String> paths) {
        List<Repository> views = new ArrayList<Repository>();
        for (String path : paths) {
            final Repository repository = new Repository();
            repository.setRoot(path);
            repository.setDisplayName(manager.getDefaultDisplayName(path));
            views.add(repository);
        }
        Collections.sort(views, ALPHABETICAL_REPOSITORY_ORDERING);
        return views;
    }

    /**
     * Returns summary data for one integration as a JSON string built from a plain map rather than
     * from a response bean.
     */
    @GET
    @Path("data")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getData(@QueryParam("trackedFolderId") Integer trackedFolderId)
            throws Exception {

        final Map<String, Object> map = new HashMap<String, Object>();
        // A fixed value of 10, sent to the client as is.
        map.put("showCount", 10);

        GitManager aggregatedManager;

        TrackedFolderResponse response = new TrackedFolderResponse();

        aggregatedManager = manager.getGitManager(trackedFolderId);

        // An unknown id and a manager without an integration type are reported as distinct
        // exceptions.
        if (aggregatedManager == null) {
            throw new NoSuchRepoException(trackedFolderId);
        }
        if (aggregatedManager.getIntegrationType() == null) {
            throw new IsNotIntegrationException();
        }

        Collection<SingleGitManager> repositories = aggregatedManager.getRepositories();
        map.put("totalCount", repositories.size());
        // True only when the repository count is exactly 400; any other count, larger or smaller,
        // reports false.
        map.put("isTruncated", (repositories.size() == 400));


        map.put("zone", getJsTimeZoneOffset());
        map.put("root", aggregatedManager.getRoot());
        map.put("displayName", aggregatedManager.getDisplayName());
        map.put("gitViewerEnabled", aggregatedManager.isGitViewerEnabled());

        // The user's zone and locale drive formatDate. Its fixed pattern keeps the layout the same
        // across locales, though locale-sensitive text may still vary.
        TimeZone zone = timeZoneManager.getLoggedInUserTimeZone();
        Locale locale = I18nBean.getLocaleFromUser(permissionManager.getCurrentUser());
        // Yields an empty string when the integration has never been indexed.
        map.put("lastIndexed", formatDate(aggregatedManager.getLastIndexedDate(), zone, locale));
        // The map is serialized to a String first, so the response entity is that pre-rendered
        // JSON text.
        return Response.ok(new ObjectMapper().writeValueAsString(map)).build();
    }

    @GET
    @Path("repos")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRepositories(@QueryParam("id") Integer trackedFolderId,
                                    @QueryParam("limit") final String limitStr,
                                    @QueryParam("offset") final String offsetStr,
                                    @QueryParam("filter") final String filter,
                                    @QueryParam("sslVerificationInfo") final Boolean sslVerificationInfo)
            throws AccessDeniedException {

        // Unlike data and services, this endpoint checks admin access before anything else.
        if (!permissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        TrackedFolderResponse response = new TrackedFolderResponse();

        GitManager aggregatedGitManager;
        aggregatedGitManager = manager.getGitManager(trackedFolderId);

        if (aggregatedGitManager == null) {
            throw new NoSuchRepoException(trackedFolderId);
        }
        if (aggregatedGitManager.getIntegrationType() == null) {
            throw new IsNotIntegrationException();
        }

        // A blank value falls back to 0, so an omitted limit returns an empty page with only
        // totalCount filled. Non-numeric input makes Integer.parseInt throw NumberFormatException.
        Integer offset = StringUtils.isBlank(offsetStr) ? 0 : Integer.parseInt(offsetStr);
        Integer limit = StringUtils.isBlank(limitStr) ? 0 : Integer.parseInt(limitStr);

        response.setTrackedFolderId(aggregatedGitManager.getId());
        response.setRoot(aggregatedGitManager.getRoot());
        response.setLastScanned(aggregatedGitManager.getLastIndexedDate());

        // The pair holds the page of views on the left and the pre-paging match count on the
        // right.
        Pair<List<Repository>, Integer> repos = getSubRepositories(aggregatedGitManager, limit, offset, filter, sslVerificationInfo);
        response.setRepositories(repos.getLeft());
        response.setTotalCount(repos.getRight());
        response.setTimeZoneOffset(getJsTimeZoneOffset());

        response.setSuccess(true);

        return Response.ok(response).build();
    }

    /**
     * Returns the configured integrations under the single key "services", serialized to a JSON
     * string.
     */
    @GET
    @Path("services")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getServices()
            throws Exception {

        final Map<String, Object> map = new HashMap<String, Object>();

        map.put("services", integrationPropertiesHolder.getIntegrations());

        return Response.ok(new ObjectMapper().writeValueAsString(map)).build();
    }


    /**
     * Converts the user's current offset from milliseconds to whole hours and negates it. For
     * UTC+2, 7,200,000 ms becomes 2 hours and returns -2. Integer division truncates half-hour
     * zones, so UTC+5:30 (330 minutes) returns -5. The offset is taken at the current instant, so
     * daylight saving follows today's rule, not that of any dated value.
     */
    private int getJsTimeZoneOffset() {
        return -timeZoneManager.getLoggedInUserTimeZone().getOffset(System.currentTimeMillis()) / 1000 / 60 / 60;
    }

    private DateTimeFormatter getDateTimeFormatter() {
        // The relative style lets recent status dates read relative to now, in the logged-in
        // user's settings.
        return dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.RELATIVE);
    }

    /**
     * A new SimpleDateFormat is created on every call, because that class is not thread-safe and
     * this resource can serve concurrent requests.
     */
    private String formatDate(Date date, TimeZone timeZone, Locale locale) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, locale);
        sdf.setTimeZone(timeZone);
        return sdf.format(date);
    }

}
