/*
 * Keeps a per-repository index of pull (merge) requests on disk and reads it back for issue views.
 * updatePullReqIndex wraps a SingleGitManager in the nested adapter, which fetches requests from
 * the repository's external API and hands each one as JSON to PullreqIndexer; the indexer writes
 * them under a folder named by the repository id inside a shared root folder.
 * getMergeRequestsForIssue looks issue keys up in that folder's index and rebuilds MergeRequest
 * objects from the stored JSON, adding repository and link data from the manager. remove deletes a
 * repository's folder, and repositories whose isExternalRepoApiSupported() is null are skipped by
 * both indexing and lookup.
 */
package com.galdatix.jira.git.revisions;

import com.alnodex.common.indexer.IndexerException;
import com.alnodex.common.indexer.PullreqIndexer;
import com.alnodex.common.indexer.indexes.CommitIndex;
import com.alnodex.common.indexer.indexes.PullreqCoord;
import com.alnodex.common.indexer.indexes.PullreqReader;
import com.alnodex.common.indexer.smartfolders.SmartFolder;
import com.alnodex.common.indexer.smartfolders.PlainSmartFolder;
import com.alnodex.common.indexer.sources.RepoSourceWithPullRequestIndex;
import com.google.common.base.Function;
import com.galdatix.jira.git.exception.MergeRequestsNotEnabledException;
import com.galdatix.jira.git.exception.external.WrappedIntegrationAPIException;
import com.galdatix.jira.git.exception.operations.ExternalRepoPropertiesNotInitializedException;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.RepoApi;
import com.galdatix.jira.git.integration.model.MergeRequest;
import com.galdatix.jira.git.weblinks.linkrenderer.GitLinkRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PullRequestIndexManagerImpl implements PullRequestIndexManager {
    /**
     * Name of the root folder, resolved through indexFolderAccessor, that holds one subfolder per
     * repository id.
     */
    private static final String PULL_REQUESTS_INDEX_FOLDER = "jira-git-pull-requests";
    /**
     * JSON key under which the provider's own link is stored at index time; it is read back as the
     * fallback URL.
     */
    private static final String PULL_REQUESTS_FIELD_URL = "url";
    private static Logger log = Logger.getLogger(PullRequestIndexManagerImpl.class);

    private final LuceneIndexAccessor indexFolderAccessor;

    /**
     * Adapter that lets PullreqIndexer read requests from one repository: it supplies the
     * manager's existing API client and turns each MergeRequest into the JSON record the indexer
     * stores. The keys written here are the ones transformToMergeRequest reads back, so renaming a
     * key on one side only breaks lookups.
     */
    private static class SingleGitManagerWithPullReqIndex extends RepoSourceWithPullRequestIndex<RepoApi> {
        private final SingleGitManager gitManager;

        public SingleGitManagerWithPullReqIndex(SingleGitManager gitManager) {
            this.gitManager = gitManager;

        }

        /**
         * The source JSON, retry delay and logger are ignored; the client always comes from the
         * wrapped manager, so nothing new is configured here.
         */
        @Override
        @Nonnull
        protected RepoApi createApiClient(@Nonnull JSONObject sourceJson, int apiCallRetryDelayMin, @Nullable Logger log) {
            return gitManager.getExternalRepoApi();
        }

        /**
         * Passes every request returned by getMergeRequests to the handler as one JSON object
         * each, in the order the API returns them; the logger parameter is unused and messages go
         * to the class logger.
         */
        @Override
        protected void getPullRequests(@Nonnull JSONObject sourceJson, @Nonnull RepoApi api, @Nonnull Logger log,
                @Nonnull PullreqHandler handler) throws Exception {
            try {
                Collection<? extends MergeRequest> mergeRequests = api.getMergeRequests();

                for (MergeRequest mr : mergeRequests) {
                    JSONObject mrJson = new JSONObject();

                    // sourceBranch holds the compare branch and targetBranch the base branch, the
                    // same mapping transformToMergeRequest reverses when rebuilding the request.
                    mrJson.put("repoId", gitManager.getId());
                    mrJson.put("requestId", mr.getId());
                    mrJson.put("title", mr.getTitle());
                    mrJson.put("description", mr.getDescription());
                    mrJson.put("sourceBranch", mr.getCompareBranch());
                    mrJson.put("targetBranch", mr.getBaseBranch());
                    mrJson.put("requestState", mr.getState());
                    mrJson.put(PULL_REQUESTS_FIELD_URL, mr.getUrl());
                    
                    
                    handler.accept(mrJson);
                }
            } catch (MergeRequestsNotEnabledException | ExternalRepoPropertiesNotInitializedException ex) {
                // Merge requests being disabled or external repository properties not being set up
                // is not treated as a failure: the message is logged at info and the method
                // returns normally instead of failing the indexing run.
                PullRequestIndexManagerImpl.log.info(ex.getMessage() + "Skipping merge request check for Repo: " +
                        "[repoId] = " + gitManager.getId() + " [displayName] = " + gitManager.getDisplayName());
            } catch (Throwable e) {
                PullRequestIndexManagerImpl.log.warn("Can not get list of merge requests for repo: " +
                        "[repoId] = " + gitManager.getId() + " [displayName] = " + gitManager.getDisplayName(), e);
                // Any other throwable, including one raised by the handler inside the loop, is
                // logged with the repository id and display name and rethrown wrapped with the id
                // in its message.
                throw new WrappedIntegrationAPIException(e, String.format("[repoId] = %d: Can not get list of merge requests", gitManager.getId()));
            }
        }

        /**
         * Same conversion as getPullRequests, but only for requests the API reports as updated
         * since updatedSinceDate; the two field lists must stay identical or incremental records
         * will differ from full ones.
         */
        @Override
        protected void getPullRequestsUpdatedSince(@Nonnull JSONObject sourceJson, @Nonnull RepoApi api, @Nonnull Logger log,
                @Nonnull Date updatedSinceDate, @Nonnull PullreqHandler handler) throws Exception {
            try {
                Collection<? extends MergeRequest> mergeRequests = api.getMergeRequestsUpdatedSince(updatedSinceDate);

                for (MergeRequest mr : mergeRequests) {
                    JSONObject mrJson = new JSONObject();

                    mrJson.put("repoId", gitManager.getId());
                    mrJson.put("requestId", mr.getId());
                    mrJson.put("title", mr.getTitle());
                    mrJson.put("description", mr.getDescription());
                    mrJson.put("sourceBranch", mr.getCompareBranch());
                    mrJson.put("targetBranch", mr.getBaseBranch());
                    mrJson.put("requestState", mr.getState());
                    mrJson.put(PULL_REQUESTS_FIELD_URL, mr.getUrl());
                    
                    
                    handler.accept(mrJson);
                }
            } catch (MergeRequestsNotEnabledException | ExternalRepoPropertiesNotInitializedException ex) {
                PullRequestIndexManagerImpl.log.info(ex.getMessage() + "Skipping merge request check for Repo: " +
                        "[repoId] = " + gitManager.getId() + " [displayName] = " + gitManager.getDisplayName());
            } catch (Throwable e) {
                PullRequestIndexManagerImpl.log.warn("Can not get latest merge requests for repo: " +
                        "[repoId] = " + gitManager.getId() + " [displayName] = " + gitManager.getDisplayName(), e);
                throw new WrappedIntegrationAPIException(e, String.format("[repoId] = %d: Can not get list of merge requests", gitManager.getId()));
            }
        }

        /**
         * The repository record comes from the manager rather than the folder, so it matches the
         * sourceJson built in updatePullReqIndex.
         */
        @Override
        protected JSONObject getRepoJson(@Nonnull SmartFolder repoFolder) throws IndexerException, IOException {
            return transformToJson(gitManager);
        }
    };

    /**
     * The accessor maps index directory names to locations on disk; every folder path in this
     * class is derived from it.
     */
    public PullRequestIndexManagerImpl(LuceneIndexAccessor indexFolderAccessor) {
        this.indexFolderAccessor = indexFolderAccessor;
    }

    @Override
    public void updatePullReqIndex(SingleGitManager singleGitManager) throws IOException {
        // A null integration type means the repository has no external API, so there is nothing to
        // index and the call returns at once.
        if (singleGitManager.isExternalRepoApiSupported() == null) {
            return;
        }

        // Taken before any work starts and passed to the indexer as the time of this run.
        long startTimestamp = System.currentTimeMillis();
        // The decimal repository id, for example 7 becomes "7", names the index and its folder;
        // lookup and remove rebuild the same path from getId().
        final String theRepoId = String.valueOf(singleGitManager.getId());
        // Creates the shared root folder on first use.
        SmartFolder sourceFolder = getSourceFolder(theRepoId);
        RepoSourceWithPullRequestIndex repoSource = new SingleGitManagerWithPullReqIndex(singleGitManager);
        JSONObject sourceJson = transformToJson(singleGitManager);


        try {
            // Any failure from the indexer surfaces as an IOException whose message is worded
            // after the repository's integration type.
            new PullreqIndexer().indexPullRequests(theRepoId,  sourceFolder, sourceJson, repoSource, startTimestamp, log);
        } catch (Exception ex) {
            throw pullRequestException(ex, singleGitManager.getExternalRepoApi().getIntegrationType());
        }
    }

    /** pull request - merge request conversion helper */
    private static IOException pullRequestException(Throwable cause, IntegrationType type) {
        // GitLab and GitLab Server get the merge request wording; every other type, null included,
        // gets the pull request wording.
        if (type == IntegrationType.GITLAB || type == IntegrationType.GITLAB_SERVER) {
            return new IOException("Can't do reindex of merge requests", cause);
        }
        return new IOException("Can't do reindex of pull requests", cause);
    }

    /**
     * Only the origin is recorded; updatePullReqIndex and getRepoJson both build the repository
     * record here, so the two always agree.
     */
    private static JSONObject transformToJson(SingleGitManager singleGitManager) {
        JSONObject sourceJson = new JSONObject();
        sourceJson.put("origin", singleGitManager.getOrigin());

        return sourceJson;
    }

    /**
     * Ensures the root exists, then hands the repository subfolder to PlainSmartFolder with the
     * flag set to true, unlike the read path, which builds its folder with false.
     */
    private SmartFolder getSourceFolder(String repoId) {
        File rootPullRequestIndexFolder = createRootIfNeeded();

        File repoPullRequestIndex = new File(rootPullRequestIndexFolder, repoId);

        return new PlainSmartFolder(repoPullRequestIndex, true);
    }

    private File createRootIfNeeded() {
        File repoPullRequestIndex = indexFolderAccessor.getIndexDirectory(PULL_REQUESTS_INDEX_FOLDER);

        // mkdir creates only the final folder, so the parent of the accessor's directory must
        // already exist.
        if (!repoPullRequestIndex.exists()) {
            repoPullRequestIndex.mkdir();
            log.info("Created pullrequest index root folder: " + PULL_REQUESTS_INDEX_FOLDER);
        }
        return repoPullRequestIndex;
    }

    @Override
    public List<MergeRequest> getMergeRequestsForIssue(Set<String> issueKeys, Collection<SingleGitManager> userReadAccessableRepos) {
        // Results from all repositories are concatenated in the order the collection yields them.
        List<MergeRequest> res = new ArrayList<MergeRequest>();

        for (SingleGitManager manager : userReadAccessableRepos) {
            // Repositories with no external API were never indexed, so they are skipped here as
            // well.
            if (manager.isExternalRepoApiSupported() == null) {
                continue;
            }

            try {
                // A FileNotFoundException is ignored silently, and any other IOException is
                // logged; in both cases that repository contributes nothing while the remaining
                // ones are still searched.
                res.addAll(getMergeRequestsForIssue(manager, issueKeys));
            } catch (FileNotFoundException e) {
            } catch (IOException ex) {
                log.error(ex);
            }
        }

        return res;
    }

    @Override
    public List<MergeRequest> getMergeRequestsForIssue(final SingleGitManager manager, Set<String> issueKeys) throws IOException {
        // Unlike getSourceFolder, this never calls createRootIfNeeded, so looking up requests does
        // not create the root folder.
        File rootPullRequestIndexFolder = indexFolderAccessor.getIndexDirectory(PULL_REQUESTS_INDEX_FOLDER);

        File repoPullRequestIndex = new File(rootPullRequestIndexFolder, manager.getId().toString());
        SmartFolder sourceFolder = new SmartFolder(repoPullRequestIndex, false);
        SmartFolder pullreqsFolder = sourceFolder.getSubfolder(false, "pullreqs");

        // A missing "pullreqs" subfolder means this repository has no stored requests, so an empty
        // list is returned instead of an error.
        if (!pullreqsFolder.exists()) {
            return Collections.emptyList();
        }

        // The issue-to-request lookup lives in the "index" file of that subfolder, with the named
        // sort file passed alongside it.
        CommitIndex pullreqIndex = new CommitIndex(pullreqsFolder.getFile("index"), "issuePullreqIndex.srt");
        final List<MergeRequest> res = new ArrayList<MergeRequest>();

        // Each key gets a fresh reader and its results are appended in key order; res is never
        // de-duplicated, so a request matched by two keys can appear twice.
        for (String issueKey : issueKeys) {
            final PullreqReader pullreqReader = new PullreqReader(pullreqsFolder);

            // Each index entry matching the key becomes a coordinate queued on the reader; nothing
            // is read until readPullreqs below.
            pullreqIndex.visitMatching(issueKey, 1, new Function<String, Void>() {
                @Nullable
                @Override
                public Void apply(@Nullable String str) {
                    PullreqCoord coord = PullreqCoord.buildCoordFromIndexString(str);
                    pullreqReader.addCoord(coord);
                    return null;
                }
            });

            // Reads the stored JSON for every queued coordinate and converts it using this
            // repository's manager.
            pullreqReader.readPullreqs(new Function<JSONObject, Void>() {
                @Nullable
                @Override
                public Void apply(@Nullable JSONObject mrJson) {
                    res.add(transformToMergeRequest(mrJson, manager));
                    return null;
                }
            });
        }

        return res;
    }

    /**
     * requestId, title, sourceBranch, targetBranch and requestState must be present or getString
     * throws; a missing description becomes an empty string.
     */
    private MergeRequest transformToMergeRequest(JSONObject mrJson, SingleGitManager manager) {
        String pullreqId = mrJson.getString("requestId");
        String title = mrJson.getString("title");
        String description = mrJson.optString("description", "");
        String compareBranch = mrJson.getString("sourceBranch");
        String baseBranch = mrJson.getString("targetBranch");
        String state = mrJson.getString("requestState");
        mrJson.getString("repoId");

        // The integration type is taken from the manager at read time, not from the stored record.
        MergeRequest res = new MergeRequest(pullreqId, title, description, baseBranch, compareBranch, state, manager.isExternalRepoApiSupported());
        String urlAttr = mrJson.optString(PULL_REQUESTS_FIELD_URL);

        GitLinkRenderer linkRenderer = manager.getLinkRenderer();
        // The link renderer's merge request link wins when a renderer exists and returns non-null;
        // otherwise the URL stored at index time is used, which optString yields as an empty
        // string when the record has none.
        String url = linkRenderer == null ? null : linkRenderer.getMergeRequestLinkHtml(res.getId());
        url = url == null ? urlAttr : url;

        // The same integration type is stored as the issue web panel grouping key.
        IntegrationType webPanelGroupingKey = manager.isExternalRepoApiSupported();
        res.setIssueWebPanelGroupingKey(webPanelGroupingKey);
        // Repository id and display name come from the manager, so a renamed repository shows its
        // current name without reindexing.
        res.setRepoId(manager.getId());
        res.setRepoName(manager.getDisplayName());
        res.setUrl(url);

        return res;
    }

    @Override
    public void remove(Integer repoId) {
        log.debug("remove filestats indexes for repository " + repoId);

        // Resolves the path without creating the root, so removing a repository that was never
        // indexed leaves the disk unchanged.
        File rootPullRequestIndexFolder = indexFolderAccessor.getIndexDirectory(PULL_REQUESTS_INDEX_FOLDER);

        File repoPullRequestIndex = new File(rootPullRequestIndexFolder, repoId.toString());

        try {
            // Deletes the repository folder recursively; a failure is only logged, so the caller
            // cannot tell whether the index is gone.
            FileUtils.deleteDirectory(repoPullRequestIndex);
        } catch (IOException ex) {
            log.error("can't delete " + repoPullRequestIndex.getAbsolutePath());
        }

        log.debug("remove filestats indexes finished");
    }
}
