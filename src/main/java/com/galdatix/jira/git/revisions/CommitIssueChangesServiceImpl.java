/*
 * Stores changes to commit-issue links as an append-only text file, one JSON object per line, in
 * the Jira data directory, and reads them back. Both reads and writes go through
 * Util.lockFileWithRetryStrategy with a RepositoryOperation object. Its execute does the file work
 * and leaves the outcome in its result field for the caller to pick up. getAggAll merges records
 * per commit hash and issue key, keeps the merged records that are still valid, and groups them by
 * hash. The result is kept in the cache field until the file length changes, and files over
 * MAX_CACHED_LOG_SIZE get the LARGE marker instead.
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.jira.config.util.JiraHome;
import com.alnodex.common.git.RepositoryOperation;
import com.alnodex.common.git.Util;
import com.google.common.annotations.VisibleForTesting;
import com.galdatix.jira.git.integration.ExternalRepositoryHelper;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.codehaus.jackson.io.JsonStringEncoder;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommitIssueChangesServiceImpl implements CommitIssueChangesService {

    private static final Logger log = LoggerFactory.getLogger(ExternalRepositoryHelper.class);
    private final JiraHome jiraHome;

    /**
     * The last aggregation, reused only while the file length still equals its fileLength; this
     * relies on the file only ever being appended to.
     */
    private AggregatedResult cache;

    public CommitIssueChangesServiceImpl(JiraHome jiraHome) {
        this.jiraHome = jiraHome;
    }

    @Override
    public long getLength() throws IOException {
        File log = getChangesLogFile();
        return log.length();
    }

    @Override
    public AggregatedResult getAggAll() throws IOException {
        long currLogLength = getLength();
        // File length is the only staleness test, so a rewrite that kept the same size would still
        // hit the cache.
        if (cache != null && currLogLength == cache.fileLength) {
            return cache;
        }
        // An empty file gives null, not an empty result; getChangesLogFile creates a missing file
        // empty, so a fresh install lands here.
        if (currLogLength == 0) {
            return null;
        }

        // For example, at 131073 bytes, one over 128 kB, the cache is dropped and LARGE is
        // returned, whose changes map is null.
        if (currLogLength > MAX_CACHED_LOG_SIZE) {
            cache = null;
            return AggregatedResult.LARGE;
        }
        else {
            // calcAggAll stores what it returns in the cache field.
            return calcAggAll();
        }
    }

    private AggregatedResult calcAggAll() throws IOException {
        ReadResult allLines = readAll();
        if (allLines == null) {
            // The read failed and was logged; nothing is aggregated or cached.
            return null;
        }

        // commit hash + issue key -> change
        Map<Pair<String, String>, CommitIssueChange> allChangesMap = allLines.changes.stream().collect(
                Collectors.toMap(e -> new Pair<>(e.getCommitHash(), e.issueKey), e -> e, (e1, e2) -> e1.add(e2))
        );

        // drop invalid changes
        allChangesMap = allChangesMap.entrySet().stream().filter(e -> e.getValue().isValid())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // commit hash -> changes
        Map<String, List<CommitIssueChange>> allChangesMapByCommitId = allChangesMap.values().stream()
                .collect(Collectors.groupingBy(e -> e.getCommitHash()));

        // The stored length is the one measured by the read itself, so the next getAggAll compares
        // against the size seen when reading. For example, records a then d for one hash and issue
        // key merge to a null flag and drop out, while a hash linked to two issues maps to a list
        // of two.
        AggregatedResult res = new AggregatedResult(allChangesMapByCommitId, allLines.fileLength);
        cache = res;
        return res;
    }

    @Override
    public ReadResult readAll() throws IOException {
        // Offset 0 reads the whole file.
        return readTail(0);
    }


    @Override
    public ReadResult readTail(long numberOfSkippedBytes) throws IOException {
        File changesLog = getChangesLogFile();
        DeserializeOperation operation = new DeserializeOperation(changesLog, numberOfSkippedBytes);
        try {
            // Lock and read failures are logged rather than thrown, and result stays null.
            Util.lockFileWithRetryStrategy(changesLog, operation, log);
        }
        catch (InterruptedException | IOException e) {
            log.error("Can not read/parse {}", changesLog.getAbsolutePath());
        }

        // Null when the file is missing, the lock fails or parsing fails as a whole.
        return operation.result;
    }

    private static class DeserializeOperation implements RepositoryOperation {
        private final File file;
        private final long numberOfSkippedBytes;
        public ReadResult result = null;

        public DeserializeOperation (File file, long numberOfSkippedBytes) {
            this.file = file;
            this.numberOfSkippedBytes = numberOfSkippedBytes;
        }

        @Override
        public void execute() throws IOException {
            if (!file.exists()) {
                log.warn("Can't read commit issue changes log file. File {} doesn't exist.", file.getAbsolutePath());
                return;
            }

            FileInputStream fin = new FileInputStream(file);
            // Skipping the offset lets readTail return only the records appended after a known
            // length, such as the fileLength of an earlier ReadResult.
            fin.skip(numberOfSkippedBytes);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(fin))) {
                try (Stream<String> stream = reader.lines()) {
                    List<CommitIssueChange> changes = stream.map(line -> {
                        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
                        try {
                            // A line that is blank or not a valid record becomes null, and is
                            // dropped by the filter along with parsed records that fail isValid.
                            CommitIssueChange res = objectMapper.readValue(line, CommitIssueChange.class);
                            return res;
                        }
                        catch (Throwable e) {
                            // unparsable lines are excluded from the result
                            return null;
                        }
                    }).filter(line -> line != null && line.isValid()).collect(Collectors.toList());

                    // The file's full size after reading, not the number of bytes read, so it can
                    // serve as the next readTail offset.
                    result = new ReadResult(changes, file.length());
                }
            }
            catch (Throwable e) {
                log.error("Can not parse {}", file.getAbsolutePath());
            }
        }
    }

    @Override
    public boolean writeChange(String author, String issueKey, String commitHash, boolean isAdditionOrDeletion, int commitTime) throws IOException {
        // Each record starts with a newline instead of ending with one, so every append begins on
        // a fresh line. "time" is the current epoch milliseconds, while commitTime is passed in.
        // author and issueKey are JSON-escaped, but commitHash is written as given, so a hash that
        // is not 40 characters produces a line the reader drops.
        String commitIssueChangeStr = new StringBuilder()
                .append("\n")
                .append('{')
                    .append("\"time\":").append(System.currentTimeMillis())
                    .append(",\"author\":\"").append(escapeJson(author))
                    .append("\",\"issueKey\":\"").append(escapeJson(issueKey))
                    .append("\",\"changeStr\":\"").append(isAdditionOrDeletion ? "a" : "d").append(':').append(commitHash)
                    .append("\",\"commitTime\":").append(commitTime)
                .append('}')
                .toString();

        File changesLogFile = getChangesLogFile();
        AppendOperation operation = new AppendOperation(changesLogFile, commitIssueChangeStr);
        try {
            // Reports success only when the locking call returns true and the append itself
            // succeeded.
            operation.result = Util.lockFileWithRetryStrategy(changesLogFile, operation, log) && operation.result;
        }
        catch (InterruptedException | IOException e) {
            log.error("Can not save the commit issue change permanently", e);
        }
        return operation.result;
    }

    // Escapes a value for a JSON string literal; null is written as "null"
    private static String escapeJson(String value) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
    }

    private static class AppendOperation implements RepositoryOperation {

        private final File fileToAppend;
        private final String str;
        private boolean result = false;

        public AppendOperation(File fileToAppend, String str) {
            this.fileToAppend = fileToAppend;
            this.str = str;
        }

        @Override
        public void execute() throws IOException {
            result = _execute();
        }

        public boolean _execute() throws IOException {
            try {
                // APPEND without CREATE fails on a missing file; getChangesLogFile creates the
                // file before this runs.
                Files.write(fileToAppend.toPath(), str.getBytes(), StandardOpenOption.APPEND);
                return true;
            } catch (IOException e) {
                // The exception is logged and swallowed here, so execute returns normally with
                // result false.
                log.error("Can not write to file {}", fileToAppend.getAbsolutePath(), e);
            }
            return false;
        }
    }

    @VisibleForTesting
    protected File getChangesLogFile() throws IOException {
        // The path is always the data directory plus the fixed file name, and the file is created
        // empty if absent.
        File file = new File(jiraHome.getDataDirectory().getAbsolutePath(), COMMIT_ISSUE_CHANGES_LOG_FILENAME);
        if (!file.exists()) {
            if (!file.createNewFile()) {
                log.warn("Can't create file {}. Please check file permissions.", file.getAbsolutePath());
                return null;
            }
        }
        return file;
    }

}
