/*
 * Rebuilds the pull request index for one source folder on each run. indexPullRequests loads
 * bookkeeping from pullreqsIndexInfo.json and opens three resources: a writer that stores pull
 * request JSON in log files under the pullreqs folder, and two disk sorters that write into a
 * fresh staging folder. It then calls updatePullRequests. That method indexes each pull request
 * the repository source reports, reusing the stored copy when its JSON is identical. It then
 * merges in the previous index lines that are still valid. After the sorters finish, the staging
 * folder is swapped in for the live index folder and the info file is rewritten.
 */
package com.alnodex.common.indexer;

import com.alnodex.common.appserver.apiendpoint.tasks.git.repos.RepoFolderMonster;
import com.alnodex.common.indexer.disksorter.DiskSorter;
import com.alnodex.common.indexer.indexes.CommitIndex;
import com.alnodex.common.indexer.indexes.PullreqCoord;
import com.alnodex.common.indexer.indexes.PullreqReader;
import com.alnodex.common.indexer.indexes.PullreqWriter;
import com.alnodex.common.indexer.smartfolders.SmartFile;
import com.alnodex.common.indexer.smartfolders.SmartFolder;
import com.alnodex.common.indexer.sources.RepoSourceWithPullRequestIndex;
import com.alnodex.common.util.JiraKeyFinder;
import com.alnodex.common.util.Util;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PullreqIndexer {

    /**
     * Passed unchanged to each PullreqWriter this indexer creates.
     */
    private final long pullreqRollAfterBytes;
    /**
     * Passed unchanged to the repository source's updatePullRequests call.
     */
    private final int timeOutSeconds;
    /**
     * This value and filesToMergeAtOnce are passed unchanged to both DiskSorters of each run.
     */
    private final int maximumLinesInMemory;
    private final int filesToMergeAtOnce;

    /**
     * Defaults: 10,000,000 for the writer, 60 for the source timeout, 131072 lines in memory and
     * 16 files merged at once per sorter.
     */
    public PullreqIndexer() {
        this(10000000L, 60, 131072, 16);
    }

    public PullreqIndexer(long pullreqRollAfterBytes, int timeOutSeconds,
                          int maximumLinesInMemory, int filesToMergeAtOnce) {
        this.pullreqRollAfterBytes = pullreqRollAfterBytes;
        this.timeOutSeconds = timeOutSeconds;
        this.maximumLinesInMemory = maximumLinesInMemory;
        this.filesToMergeAtOnce = filesToMergeAtOnce;
    }

    /**
     * Any exception deletes the staging folder and is rethrown. The info file is written only
     * after the new index folder is in place, so a run that fails earlier keeps the previous
     * currentLogFileToAppend and lastUpdateMilliseconds.
     */
    public void indexPullRequests(
        @Nonnull final String installId,
        @Nonnull final SmartFolder sourceFolder,
        @Nonnull final JSONObject sourceJson,
        @Nonnull final RepoSourceWithPullRequestIndex repoSource,
        final long startTimestamp,
        @Nonnull final Logger sourceLogger
    ) throws Exception {

        final SmartFolder pullreqsFolder =
            sourceFolder.getSubfolder(false, IndexInfoExtractor.PULLREQS_FOLDER);
        sourceFolder.mkdirsChild(pullreqsFolder.file);

        final SmartFile pullreqsIndexInfoFile =
            new SmartFile(pullreqsFolder, "pullreqsIndexInfo.json");
        // A missing or empty info file yields an empty JSON object, so a first run has no log file
        // to continue and no per-source state.
        final String contents =
            pullreqsIndexInfoFile.exists() ? pullreqsIndexInfoFile.readToString() : "";
        final JSONObject pullreqsIndexInfo = StringUtils.isEmpty(contents) ? new JSONObject() : new JSONObject(contents);
        // Null when the key is absent, for example on a first run; the writer then receives null.
        final String currentLogFileToAppend = pullreqsIndexInfo.optString("currentLogFileToAppend", null);

        // A random suffix gives each run its own staging folder, such as "index.tmp.<hex id>". The
        // new sort output therefore never lands in the live index folder, which updatePullRequests
        // is still reading.
        final SmartFolder pullreqsIndexStagingFolder = pullreqsFolder.getSubfolder(false,
            IndexInfoExtractor.PULLREQ_INDEX_SUBFOLDER + ".tmp." + Util.newHexedId());
        pullreqsFolder.mkdirsChild(pullreqsIndexStagingFolder.file);

        try {
            final File issuePullreqIndexFile =
                CommitIndex.getIndexFile(pullreqsIndexStagingFolder.file, "issuePullreqIndex.srt");
            final File pullreqIndexFile =
                CommitIndex.getIndexFile(pullreqsIndexStagingFolder.file, "pullreqIndex.srt");

            // try-with-resources closes the writer and both sorters if anything inside fails. On
            // success they are already closed or finished explicitly below.
            try (PullreqWriter writer =
                     new PullreqWriter(pullreqsFolder, pullreqRollAfterBytes, currentLogFileToAppend);
                 final DiskSorter issuePullreqSorter = new DiskSorter(issuePullreqIndexFile,
                     String.CASE_INSENSITIVE_ORDER, DiskSorter.SortStyle.uniqueLines,
                     maximumLinesInMemory, filesToMergeAtOnce);
                 final DiskSorter pullreqSorter = new DiskSorter(pullreqIndexFile,
                     String.CASE_INSENSITIVE_ORDER, DiskSorter.SortStyle.uniqueLines,
                     maximumLinesInMemory, filesToMergeAtOnce)
            ) {
                // The "source" object is handed to the repository source as its state between
                // runs. It is attached to the info object on first use, so whatever the source
                // puts into it is saved with the info file.
                JSONObject sourcePullreqsInfo = pullreqsIndexInfo.optJSONObject("source");
                if (sourcePullreqsInfo == null) {
                    sourcePullreqsInfo = new JSONObject();
                    pullreqsIndexInfo.put("source", sourcePullreqsInfo);
                }

                updatePullRequests(
                    installId, sourceFolder, pullreqsFolder, sourceJson, repoSource,
                    writer, pullreqSorter, issuePullreqSorter, sourcePullreqsInfo, startTimestamp,
                    sourceLogger
                );

                // The writer and sorters must be finished inside this block, before the staging
                // folder is moved, so everything they produce is already in place when the folder
                // is swapped in.
                writer.close();
                issuePullreqSorter.done();
                pullreqSorter.done();

                // Saves the writer's current file name so the next run passes it back as
                // currentLogFileToAppend. The run is stamped with the caller's start time, not the
                // finish time.
                pullreqsIndexInfo.put("currentLogFileToAppend", writer.getCurrentFileName());
                pullreqsIndexInfo.put("lastUpdateMilliseconds", startTimestamp);
            }

            final File pullreqsIndexFinalFolder =
                pullreqsFolder.getFile(IndexInfoExtractor.PULLREQ_INDEX_SUBFOLDER);
            final File pullreqsIndexDeleteFolder =
                pullreqsFolder.getFile(IndexInfoExtractor.PULLREQ_INDEX_SUBFOLDER + ".delete");
            // The swap is done in three moves: the old index goes aside to "index.delete", the
            // staging folder becomes "index", and then the old copy is deleted.
            try {
                FileUtils.moveDirectory(pullreqsIndexFinalFolder, pullreqsIndexDeleteFolder);
            } catch (FileNotFoundException notFound) {
                // No previous index to move aside.
            }
            FileUtils.moveDirectory(pullreqsIndexStagingFolder.file, pullreqsIndexFinalFolder);
            FileUtils.deleteDirectory(pullreqsIndexDeleteFolder);

            // Written last, with an indent of 3, so the saved bookkeeping advances only after the
            // new index is in place.
            pullreqsIndexInfoFile.safelyWrite(pullreqsIndexInfo.toString(3));

        } catch (Throwable ex) {
            deleteDirectorySilently(pullreqsIndexStagingFolder.file, sourceLogger);
            throw ex;
        }
    }

    /**
     * Runs only during failure cleanup, so a delete error is logged instead of replacing the
     * exception being rethrown.
     */
    private void deleteDirectorySilently(final File dir, @Nonnull final Logger sourceLogger) {
        try {
            if (dir.exists()) {
                FileUtils.deleteDirectory(dir);
            }
        } catch (IOException e) {
            sourceLogger.error(e);
        }
    }

    /**
     * Feeds the two sorters. New lines come from the pull requests the source reports, and
     * surviving lines come from the previous index files. pullreqSorter lines have the form
     * "repoId:requestId,coord" and issuePullreqSorter lines "issueKey,coord,repoId", where coord
     * is a PullreqCoord's index string. Both sorters use case-insensitive order with the
     * uniqueLines style.
     */
    void updatePullRequests(
        @Nonnull final String installId,
        @Nonnull final SmartFolder sourceFolder,
        @Nonnull final SmartFolder pullreqsFolder,
        @Nonnull final JSONObject sourceJson,
        @Nonnull final RepoSourceWithPullRequestIndex repoSource,
        @Nonnull final PullreqWriter pullreqWriter,
        @Nonnull final DiskSorter pullreqSorter,
        @Nonnull final DiskSorter issuePullreqSorter,
        @Nonnull final JSONObject sourcePullreqInfo,
        final long startTimestamp,
        @Nonnull final Logger sourceLogger)
        throws Exception {

        final JiraKeyFinder jiraKeyFinder = new JiraKeyFinder();
        // A one-element array lets the anonymous handlers below set the flag.
        final boolean[] indexChanged = new boolean[1];
        // filter holds coordinate strings of stored copies whose JSON no longer matches; their old
        // lines are dropped from both indexes. repoFilter holds repository ids passed to the
        // ignorer; all their old lines are dropped and their pull requests are indexed afresh.
        final Set<String> filter = new HashSet<>();
        final Set<String> repoFilter = new HashSet<>();

        // Reads the live index folder, not the staging one, to see what the previous run produced.
        final SmartFolder pullreqsIndexFolder =
            pullreqsFolder.getSubfolder(false, IndexInfoExtractor.PULLREQ_INDEX_SUBFOLDER);
        final File lastPullreqIndexFile = pullreqsIndexFolder.getFile("pullreqIndex.srt");
        final File lastIssuePullreqIndexFile = pullreqsIndexFolder.getFile("issuePullreqIndex.srt");

        final CommitIndex pullreqIndex = new CommitIndex(pullreqsIndexFolder.file, "pullreqIndex.srt");

        // The source calls the ignorer with repository ids and the handler with each pull request
        // JSON. isFullScan only sees ids that were passed to the ignorer before the pull request
        // arrives.
        repoSource.updatePullRequests(
            installId, sourceFolder, sourceJson,
            timeOutSeconds, sourceLogger, sourcePullreqInfo, startTimestamp,
            new RepoSourceWithPullRequestIndex.RepoIdIgnorer() {
                @Override
                public void accept(@Nonnull final String repoId) {
                    repoFilter.add(repoId);
                    indexChanged[0] = true;
                }
            },
            new RepoSourceWithPullRequestIndex.PullreqHandler() {
                @Override
                public void accept(@Nonnull final JSONObject pullreqJson) throws IOException {
                    final String pullreqStr = pullreqJson.toString();
                    final String repoId = pullreqJson.getString(PullRequestFields.INDEXER_REPO_ID);
                    final String pullreqId = pullreqJson.getString(PullRequestFields.REQUEST_ID);
                    // For example, repository "r1" and request "42" give "r1:42", the same prefix
                    // that lines in the previous pull request index start with.
                    final String pullreqIndexKey = repoId + ':' + pullreqId;

                    final boolean isFullScan = repoFilter.contains(repoId);

                    final List<PullreqCoord> coordToIndex = new ArrayList<>();
                    final List<String> coordToIgnore = new ArrayList<>();
                    // Finds this key's lines in the previous index and tolerates a missing index
                    // file on a first run. Each coordinate found is read back from the log files.
                    pullreqIndex.visitMatchingIgnoreNonExisting(pullreqIndexKey,
                        1,
                        new Function<String, Void>() {
                            @Override
                            public Void apply(@Nullable final String str)
                            {
                                final PullreqCoord pullreqCoord =
                                    PullreqCoord.buildCoordFromIndexString(str);
                                final PullreqReader pullreqReader =
                                    new PullreqReader(pullreqsFolder);
                                pullreqReader.addCoord(pullreqCoord);
                                pullreqReader.readPullreqStrings(
                                    new Function<String, Void>() {
                                        @Override
                                        public Void apply(
                                            @Nullable final String existingPullreq)
                                        {
                                            // Exact string comparison: any difference in the JSON
                                            // text counts as a changed pull request.
                                            if (existingPullreq.equals(pullreqStr)) {
                                                coordToIndex.add(pullreqCoord);
                                            } else {
                                                coordToIgnore.add(
                                                    pullreqCoord.getStringForIndex());
                                            }
                                            return null;
                                        }
                                    }
                                );
                                return null;
                            }
                        });

                    // An identical stored copy is reused. Otherwise the JSON is written again and
                    // the new coordinate is indexed.
                    PullreqCoord coord = coordToIndex.isEmpty() ? null : coordToIndex.get(0);
                    if (coord == null) {
                        coord = pullreqWriter.write(pullreqJson);
                    }

                    // Lines are produced for new or changed pull requests and for every pull
                    // request of an ignored repository. An unchanged pull request otherwise keeps
                    // its old line through the merge below.
                    if (coordToIndex.isEmpty() || isFullScan) {
                        // The case-insensitive set means a key found in several fields, or in
                        // different letter cases, gives one issue line.
                        final TreeSet<String> issueKeys =
                            new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                        jiraKeyFinder.findJiraKeys(issueKeys,
                            pullreqJson.optString(PullRequestFields.TITLE)
                        );
                        jiraKeyFinder.findJiraKeys(issueKeys,
                            pullreqJson.optString(PullRequestFields.DESCRIPTION)
                        );
                        jiraKeyFinder
                            .findJiraKeys(issueKeys,
                                pullreqJson.optString(PullRequestFields.SOURCE_BRANCH)
                            );
                        jiraKeyFinder
                            .findJiraKeys(issueKeys,
                                pullreqJson.optString(PullRequestFields.TARGET_BRANCH)
                            );

                        // For example "r1:42,<coord>".
                        pullreqSorter.addLine(pullreqIndexKey +
                            "," + coord.getStringForIndex()
                        );
                        for (final String issueKey : issueKeys) {
                            // The repository id goes last so the next run can filter issue lines
                            // by repository (parts[2]).
                            issuePullreqSorter.addLine(issueKey +
                                "," + coord.getStringForIndex() +
                                "," + repoId
                            );
                        }
                        indexChanged[0] = true;
                    }
                    // Stale coordinates are remembered so their old lines in both indexes are
                    // dropped below. Ignored repositories are skipped here because all their old
                    // lines are dropped anyway.
                    if (!coordToIgnore.isEmpty() && !isFullScan) {
                        filter.addAll(coordToIgnore);
                        indexChanged[0] = true;
                    }

                }
            });

        // Ids of repositories that still have a UUID folder under the source folder; old lines for
        // any other repository are dropped.
        final Set<String> allRepos = new HashSet<>();
        sourceFolder.visitUuidDirectoriesEatExceptionsLimitedError(
            new SmartFolder.UuidSmartFolderVisitorEatExceptions() {
                @Override
                public void onUuidFolder(@Nonnull final SmartFolder repoFolder)
                    throws Exception
                {
                    allRepos.add(RepoFolderMonster.getRepoId(sourceFolder, repoFolder));
                }
            }
        );

        // When a previous index exists, its lines are merged after filtering. For "r1:42,c" to be
        // kept, "r1" must not be ignored, must still have a folder, and "c" must not be in filter.
        if (lastPullreqIndexFile.exists()) {
            final Predicate<String> filterPred = new Predicate<String>() {
                @Override
                public boolean apply(@Nullable final String str)
                {
                    final String[] parts = str.split(",");
                    final String repoId = parts[0].split(":")[0];
                    return !repoFilter.contains(repoId) &&
                        allRepos.contains(repoId) &&
                        !filter.contains(parts[1]);
                }
            };
            pullreqSorter.addFile(lastPullreqIndexFile, new Predicate<String>() {
                @Override
                public boolean apply(final String value)
                {
                    return filterPred.apply(value);
                }
            });
        }
        // Issue lines carry the repository id third, for example "ABC-1,c,r1", and are kept under
        // the same three rules.
        if (lastIssuePullreqIndexFile.exists()) {
            final Predicate<String> filterPred = new Predicate<String>() {
                @Override
                public boolean apply(@Nullable final String str)
                {
                    final String[] parts = str.split(",");
                    final String repoId = parts[2];
                    return !repoFilter.contains(repoId) &&
                        allRepos.contains(repoId) &&
                        !filter.contains(parts[1]);
                }
            };
            issuePullreqSorter.addFile(lastIssuePullreqIndexFile, new Predicate<String>() {
                @Override
                public boolean apply(final String value)
                {
                    return filterPred.apply(value);
                }
            });
        }
    }
}
