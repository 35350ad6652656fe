/*
 * Exposes REST endpoints under /index that start a reindex of git repositories and report its
 * progress. The POST checks reindex permission and picks either every top-level manager or the
 * single manager for repoId. It hands them to the async task helper and returns the resulting task
 * id as threadId. The GET takes that threadId and looks it up in the shared analysers history
 * cache. From the analyser it finds, it fills in step messages, an overall percent, a finished
 * flag and per-repository errors. Clients must call the POST first and send the returned id back
 * with every status poll.
 */
package com.galdatix.jira.git.rest;

import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.async.AsyncProcessor;
import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.params.MissingRequiredParameterException;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.GitManagerStatusCalculator;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.revisions.AnalysersHistoryCache;
import com.galdatix.jira.git.revisions.ReindexProgressAnalyser;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.utils.I18nManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Path("/index")
public class ReindexResource {
    /**
     * Response body for both endpoints; the XML root element is named CheckConnectionResult, so
     * XML clients must expect that name. Fields that are never set stay null, and finished stays
     * false. When no analyser data is found, that covers everything except threadId and success.
     */
    @XmlRootElement(name = "CheckConnectionResult")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class IndexStatusResponse extends DefaultRestResponse {
        @XmlElement private boolean finished;
        @XmlElement private String threadId;
        /**
         * Message text mapped to a numeric value from the status calculator; set only when the
         * analyser has parameters.
         */
        @XmlElement private Map<String, Double> messages;
        @XmlElement private Map<String, String> errors;
        /**
         * Boxed so it can be absent: null without analyser parameters, 100.0 once finished,
         * otherwise the analyser's full percent.
         */
        @XmlElement private Double lastOperationPercent;

        public String getThreadId() {
            return threadId;
        }

        public void setThreadId(String threadId) {
            this.threadId = threadId;
        }

        public Map<String, Double> getMessages() {
            return messages;
        }

        public void setMessages(Map<String, Double> messages) {
            this.messages = messages;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public Map<String, String> getErrors() {
            return errors;
        }

        public void setErrors(Map<String, String> errors) {
            this.errors = errors;
        }

        public Double getLastOperationPercent() {
            return lastOperationPercent;
        }

        public void setLastOperationPercent(Double lastOperationPercent) {
            this.lastOperationPercent = lastOperationPercent;
        }
    }


    private static Logger log = Logger.getLogger(ReindexResource.class);
    /**
     * Supplies the top-level list for a reindex of everything, the lookup by id for a single
     * repository, and the flat list scanned for errors.
     */
    private final MultipleGitRepositoryManager manager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final RevisionIndexer revisionIndexer;
    private final AnalysersHistoryCache analysersHistoryCache;
    private final AsyncTaskHelper asyncTaskHelper;
    private final AsyncProcessor asyncProcessor;
    private final I18nManager i18nManager;

    public ReindexResource(
            MultipleGitRepositoryManager manager,
            GitPluginPermissionManager gitPluginPermissionManager,
            RevisionIndexer revisionIndexer,
            AnalysersHistoryCache analysersHistoryCache,
            AsyncTaskHelper asyncTaskHelper,
            AsyncProcessor asyncProcessor,
            I18nManager i18nManager) {
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.manager = manager;
        this.revisionIndexer = revisionIndexer;
        this.analysersHistoryCache = analysersHistoryCache;
        this.asyncTaskHelper = asyncTaskHelper;
        this.asyncProcessor = asyncProcessor;
        this.i18nManager = i18nManager;
    }

    /**
     * Starts a reindex and returns at once with the task id; it does not wait for indexing to
     * finish. The permission check runs before any repository is looked up, so a denied caller
     * never reaches the manager.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response startReindex(@FormParam("repoId") Integer repoId) {
        IndexStatusResponse indexStatus = new IndexStatusResponse();
        if (!gitPluginPermissionManager.hasAccessToReindex(repoId)) {
            throw new AccessDeniedException();
        }
        // For example, repoId=5 gives a one-element list holding getGitManager(5), while a missing
        // repoId gives getTopManagersList().
        Collection<GitManager> repositories = null == repoId ? manager.getTopManagersList() : Collections.singletonList(manager.getGitManager(repoId));
        // The returned id is what clients must pass back as threadId to getStatus, which uses it
        // as the cache key for the analyser.
        String taskId = asyncTaskHelper.doBigReindex(repositories, true, true);
        indexStatus.setThreadId(taskId);
        indexStatus.setSuccess(true);
        return Response.ok(indexStatus).build();
    }

    /**
     * Reports progress for a task id. threadId is required and is checked before permissions;
     * repoId is used for the permission check and to narrow messages and errors. If the cache
     * holds no analyser for the id, or the analyser has no parameters, the reply carries only
     * threadId and success=true with finished=false. An unknown id therefore looks the same as a
     * task that has not reported yet.
     */
    @GET
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getStatus(
            @QueryParam("repoId") Integer repoId,
            @QueryParam("threadId") String taskId
    ) {
        IndexStatusResponse indexStatus = new IndexStatusResponse();
        if (null == taskId) {
            throw new MissingRequiredParameterException("threadId");
        }
        if (!gitPluginPermissionManager.hasAccessToReindex(repoId)) {
            throw new AccessDeniedException();
        }
        AnalysersHistoryCache monitorsChain = analysersHistoryCache;
        ReindexProgressAnalyser analyser = monitorsChain.getAnalyser(taskId);
        // A missing analyser gives null parameters, and the whole detail block below is then
        // skipped.
        ReindexProgressAnalyser.AnalyserParameters analyserParameters = analyser == null ? null : analyser.getAnalyserParameters();

        // Built fresh for each request from the injected indexer and async processor.
        GitManagerStatusCalculator gitManagerStatusCalculator = new GitManagerStatusCalculator(revisionIndexer, asyncProcessor);
        if (analyserParameters != null) {
            indexStatus.setMessages(gitManagerStatusCalculator.prepareDetailStatusMessage(analyserParameters.getCurrentMonitor(), manager, i18nManager, repoId));
            // Forces 100.0 once the analyser is finished, so a task whose parameters last reported
            // 97.5 is shown as 100.0.
            indexStatus.setLastOperationPercent(analyser.isFinished() ? 100.0 : analyserParameters.getFullPercent());
            indexStatus.setFinished(analyser.isFinished());
            // Errors are gathered only when analyser parameters exist; otherwise the errors field
            // stays null rather than empty.
            indexStatus.setErrors(getErrors(repoId));
        }
        indexStatus.setThreadId(taskId);
        indexStatus.setSuccess(true);
        return Response.ok(indexStatus).build();
    }

    /**
     * Collects each repository's last error message, keyed by display name, from the flat
     * single-manager list. A null repoId includes every repository; otherwise only the one whose
     * id equals repoId is included. Disabled repositories and errors with a null message are left
     * out. Two repositories with the same display name share one key, and the later one wins.
     */
    private Map<String, String> getErrors(Integer repoId) {
        Map<String, String> errors = new HashMap<String, String>();
        for (GitManager repository : manager.getSingleGitManagerList()) {
            // Uses equals on the boxed repoId, so ids compare by value rather than by reference.
            if ((repoId == null || repoId.equals(repository.getId()))) {
                if (repository.getLastError().getMessage() != null && !repository.isDisabled()) {
                    errors.put(repository.getDisplayName(), repository.getLastError().getMessage());
                }
            }
        }
        return errors;
    }


}
