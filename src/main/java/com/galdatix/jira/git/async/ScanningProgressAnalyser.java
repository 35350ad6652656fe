/*
 * Extends the reindex progress tracker with two results of a scan that other threads read while
 * the scan runs. Both fields are volatile, so a value set by the scanning thread is visible to
 * readers without locking.
 */
package com.galdatix.jira.git.async;

import com.galdatix.jira.git.revisions.ReindexProgressAnalyser;

import java.util.Collections;
import java.util.Set;

/**
 * Progress of a tracked folder or integration scan: besides the progress, the repository paths
 * found and whether the scan failed on SSL verification (so the user can retry with it off).
 */
public class ScanningProgressAnalyser extends ReindexProgressAnalyser {

    private volatile Set<String> paths = Collections.emptySet();
    private volatile boolean disableSslVerification;

    /**
     * The paths found; empty until the scan has found them.
     */
    public Set<String> getPaths() {
        return paths;
    }

    public void setPaths(Set<String> paths) {
        // A null is replaced by the shared empty set so getPaths never returns null; a non-null
        // set is kept as given, not copied.
        this.paths = paths != null ? paths : Collections.<String>emptySet();
    }

    /**
     * True when the scan failed because the server's certificate could not be verified.
     */
    public boolean getDisableSslVerification() {
        return disableSslVerification;
    }

    public void setDisableSslVerification(boolean disableSslVerification) {
        this.disableSslVerification = disableSslVerification;
    }
}
