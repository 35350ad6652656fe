/*
 * Callback that holds the work itself; the lock helper does not catch its IOException, which
 * reaches that helper's caller.
 */
package com.alnodex.common.git;

import java.io.IOException;

/**
 * Work on a repository's files that must not run at the same time as other work on the same files,
 * in this JVM or on another cluster node. Util.lockFileWithRetryStrategy runs it under a lock.
 */
public interface RepositoryOperation {

    void execute() throws IOException;
}
