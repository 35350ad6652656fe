/*
 * Runs git garbage collection on one repository, but only when its statistics show too many loose
 * objects or pack files. Callers use exec, which checks the statistics first. Outside Data Center
 * mode, exec then calls execute directly. In Data Center mode, exec hands this object to a
 * retrying file-lock helper as the operation, with the validated repository root folder as the
 * file to lock. execute runs the gc and logs it at debug level, while exec logs any failure
 * instead of rethrowing it.
 */
package com.galdatix.jira.git;

import com.alnodex.common.git.RepositoryOperation;
import com.alnodex.common.git.Util;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.jobs.GitStatistics;
import com.galdatix.jira.git.utils.ValidationUtil;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcOperation implements RepositoryOperation {
    private final SingleGitManager repository;

    private final static Logger log = LoggerFactory.getLogger(GcOperation.class);
    private final boolean isDataCenter;
    private final int gcJobMaxLooseObjectsCount;
    private final int gcJobMaxPackFilesCount;

    public GcOperation(@Nonnull SingleGitManager repository, int gcJobMaxLooseObjectsCount, int gcJobMaxPackFilesCount, boolean isDataCenter) {
        this.repository = repository;
        this.isDataCenter = isDataCenter;
        this.gcJobMaxLooseObjectsCount = gcJobMaxLooseObjectsCount;
        this.gcJobMaxPackFilesCount = gcJobMaxPackFilesCount;
    }

    @Override
    public void execute() throws IOException {
        repository.gc();
        log.debug("Processed gc for {} repository..", repository.getDisplayName());
    }

    /**
     * Entry point for callers; gc, lock and interruption errors are logged and swallowed here, so
     * this method throws no checked exceptions.
     */
    public void exec() {
        if (!isGcMakeSense(repository)) {
            return;
        }
        // Outside Data Center the gc runs at once with no lock; otherwise this object is passed as
        // the operation to the lock helper along with the root folder.
        if (!isDataCenter) {
            try {
                execute();
            } catch (IOException e) {
                log.error("Failed to perform gc on repository {}: {}", repository.getDisplayName(), e);
            }
        } else {
            File rootFolder = ValidationUtil.validateRoot(repository);
            try {
                Util.lockFileWithRetryStrategy(rootFolder, this, log);
            } catch (InterruptedException | IOException e) {
                log.error("Failed to perform gc on repository {}: {}", repository.getDisplayName(), e);
            }
        }
    }

    /**
     * Both limits are exclusive, and exceeding either one is enough: with a loose-object limit of
     * 100, 100 loose objects do not trigger gc but 101 do. If the statistics can't be read, gc is
     * skipped without any log entry.
     */
    private boolean isGcMakeSense(SingleGitManager repository) {
        GitStatistics statistics;
        try {
            statistics = repository.getRepositoryStatistic();
        } catch (GitAPIException ex) {
            return false;
        }
        return statistics.numberOfLooseObjects > gcJobMaxLooseObjectsCount ||
                statistics.numberOfPackFiles > gcJobMaxPackFilesCount;
    }
}
