package com.galdatix.jira.git.async;

import com.galdatix.jira.git.revisions.ReindexProgressMonitor;

/**
 * A ReindexProgressMonitor that adds nothing, giving scan progress its own type.
 */
public class ScanningProgressMonitor extends ReindexProgressMonitor {
}
