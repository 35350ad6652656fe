/*
 * Drives incremental pull-request indexing for every repository folder under a source folder,
 * leaving the API-specific fetching to subclasses. updatePullRequests creates one API client,
 * visits each UUID subfolder, reads that repo's JSON and its entry in the shared
 * sourcePullreqIndexInfo object, then chooses between a fetch of pull requests updated since the
 * last run and a full fetch. Each pull request gets a repoId key before it reaches the caller's
 * handler. The per-repo timestamps are written back into sourcePullreqIndexInfo, which the caller
 * passes in and which carries the state from one run to the next.
 */
package com.alnodex.common.indexer.sources;

import com.alnodex.common.appserver.apiendpoint.tasks.git.repos.RepoFolderMonster;
import com.alnodex.common.indexer.IndexerException;
import com.alnodex.common.indexer.fieldtypes.FieldTypeException;
import com.alnodex.common.indexer.smartfolders.SmartFile;
import com.alnodex.common.indexer.smartfolders.SmartFolder;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public abstract class RepoSourceWithPullRequestIndex<ApiClient> {
    /**
     * Interval in seconds between forced full scans. At 0, shouldScannAllPullreqs is true whenever
     * now is at or after the last full scan, so unless a subclass overrides
     * getScanAllPullRequestsSeconds every run takes the full-scan branch.
     */
    private final int scanAllPullRequestsSeconds = 0;

    /**
     * Receives one pull request JSON; in updatePullRequests the object already carries the repoId
     * key when it arrives here.
     */
    public interface PullreqHandler {
        void accept(@Nonnull JSONObject pullreqWithRepoId) throws IOException;
    }

    /**
     * Called with a repoId just before that repo's full fetch starts, and never before an
     * incremental fetch.
     */
    public interface RepoIdIgnorer {
        void accept(@Nonnull String repoId);
    }

    /** processing general parts and call methods for a specific API **/
    public void updatePullRequests(@Nonnull final String installId,
                                   @Nonnull final SmartFolder sourceFolder,
                                   @Nonnull final JSONObject sourceJson,
                                   final int timeOutSeconds,
                                   @Nonnull final Logger log,
                                   @Nonnull final JSONObject sourcePullreqIndexInfo,
                                   final long currentTimeMillis,
                                   @Nonnull final RepoIdIgnorer repoIdIgnorer,
                                   @Nonnull final PullreqHandler pullreqHandler) throws
            IOException, IndexerException, FieldTypeException {
        boolean pullRequestsEnabled = true;
        if (pullRequestsEnabled) {
            // One client is created per call and shared by every repository folder visited below.
            final ApiClient apiClient = createApiClient(sourceJson, timeOutSeconds, log);
            sourceFolder.visitUuidDirectories(new SmartFolder.UuidSmartFolderVisitor() {
                @Override
                public void onUuidFolder(@Nonnull SmartFolder repoFolder) throws
                        IOException, IndexerException, FieldTypeException {
                    final String repoId = RepoFolderMonster.getRepoId(sourceFolder, repoFolder);
                    // A repo with no entry yet starts from an empty object, so both timestamps
                    // read as 0 and it gets a full scan.
                    JSONObject tempRepoPullreqIndexInfo = sourcePullreqIndexInfo.optJSONObject(repoId);
                    final JSONObject repoPullreqIndexInfo =
                            tempRepoPullreqIndexInfo != null ? tempRepoPullreqIndexInfo : new JSONObject();
                    final long lastUpdateMillis = repoPullreqIndexInfo.optLong("lastUpdateMilliseconds",0);
                    final long lastFullScanMillis = repoPullreqIndexInfo.optLong("lastFullScanMilliseconds",0);
                    final JSONObject repoJson = getRepoJson(repoFolder);
                    try {
                        // Incremental only when a previous update exists and no full scan is due;
                        // e.g. lastUpdate 1000, lastFullScan 5000, interval 3600 s, now 10000:
                        // 10000 < 5000 + 3600000, so only pull requests updated since 1000 ms are
                        // requested.
                        if (lastUpdateMillis != 0 && !shouldScannAllPullreqs(lastFullScanMillis, currentTimeMillis)) {
                            getPullRequestsUpdatedSince(repoJson, apiClient, log, new Date(lastUpdateMillis), new PullreqHandler() {
                                @Override
                                public void accept(@Nonnull JSONObject pullreqJson) throws IOException {
                                    pullreqJson.put("repoId", repoId);
                                    pullreqHandler.accept(pullreqJson);
                                }
                            });
                        } else {
                            repoIdIgnorer.accept(repoId);
                            getPullRequests(repoJson, apiClient, log, new PullreqHandler() {
                                @Override
                                public void accept(@Nonnull JSONObject pullreqJson) throws IOException {
                                    pullreqJson.put("repoId", RepoFolderMonster.getRepoId(sourceFolder, repoFolder));
                                    pullreqHandler.accept(pullreqJson);
                                }
                            });
                            // Set only after getPullRequests returns, so a full scan that throws
                            // leaves the old full-scan time in place.
                            repoPullreqIndexInfo.put("lastFullScanMilliseconds", currentTimeMillis);
                        }
                        // Both writes sit inside the try, so when a fetch throws, the repo's
                        // stored timestamps and its entry in sourcePullreqIndexInfo stay as they
                        // were and the next run starts from the same point.
                        repoPullreqIndexInfo.put("lastUpdateMilliseconds", currentTimeMillis);
                        sourcePullreqIndexInfo.put(repoId, repoPullreqIndexInfo);
                    } catch (Throwable e) {
                        log.warn("Can not get list of merge requests for repo: " + repoJson.opt("origin"), e);
                        repoJson.put("pullRequestsError", true);
                    }
                }
            });
        }
    }

    @Nonnull
    protected abstract ApiClient createApiClient(@Nonnull JSONObject sourceJson, int timeOutSeconds, @Nullable Logger log);

    /** call unique api method to get all pull requests **/
    protected abstract void getPullRequests(@Nonnull final JSONObject repoJson,
                                            @Nonnull final ApiClient apiClient,
                                            @Nonnull final Logger log,
                                            @Nonnull final PullreqHandler pullreqHandler) throws Exception;

    /** call unique api method to get pull requests since date **/
    protected abstract void getPullRequestsUpdatedSince(@Nonnull final JSONObject repoJson,
                                                        @Nonnull final ApiClient apiClient,
                                                        @Nonnull final Logger log,
                                                        @Nonnull final Date since,
                                                        @Nonnull final PullreqHandler pullreqHandler) throws Exception;

    /**
     * Reads the repo description file that RepoFolderMonster locates in the folder; its content
     * must be a JSON object or the JSONObject constructor throws.
     */
    protected JSONObject getRepoJson(@Nonnull SmartFolder repoFolder) throws IndexerException, IOException {

        SmartFile repoFile = RepoFolderMonster.getRepoAutoJson(repoFolder);
        JSONObject repoJson = new JSONObject(repoFile.readToString());
        return repoJson;
    }

    protected int getScanAllPullRequestsSeconds() {
        return scanAllPullRequestsSeconds;
    }

    /**
     * A full scan is due once now reaches lastFullScan plus the interval in milliseconds; the
     * 1000L keeps the product in long arithmetic. With lastFullScan 0 it is due for any
     * non-negative now.
     */
    public boolean shouldScannAllPullreqs(long lastFullScan, long now) {
        if (now >= lastFullScan + (getScanAllPullRequestsSeconds() * 1000L)) {
            return true;
        } else {
            return false;
        }
    }

}
