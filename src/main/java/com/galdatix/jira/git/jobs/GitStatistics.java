/*
 * Holds counts and sizes describing a git repository's object and ref storage as public mutable
 * fields. The values are built either directly or from a Properties object whose keys match the
 * field names.
 */
package com.galdatix.jira.git.jobs;

import java.util.Properties;

public class GitStatistics {
    public long numberOfPackedObjects;
    public long numberOfPackFiles;
    public long numberOfLooseObjects;
    public long sizeOfLooseObjects;
    public long sizeOfPackedObjects;
    public long numberOfLooseRefs;
    public long numberOfPackedRefs;

    public GitStatistics(long numberOfPackedObjects, long numberOfPackFiles, long numberOfLooseObjects, long sizeOfLooseObjects, long sizeOfPackedObjects, long numberOfLooseRefs, long numberOfPackedRefs) {
        this.numberOfPackedObjects = numberOfPackedObjects;
        this.numberOfPackFiles = numberOfPackFiles;
        this.numberOfLooseObjects = numberOfLooseObjects;
        this.sizeOfLooseObjects = sizeOfLooseObjects;
        this.sizeOfPackedObjects = sizeOfPackedObjects;
        this.numberOfLooseRefs = numberOfLooseRefs;
        this.numberOfPackedRefs = numberOfPackedRefs;
    }

    /**
     * Each key must be present and hold a decimal long. A missing key makes get return null, and
     * toString then throws NullPointerException; a non-numeric value throws NumberFormatException.
     * Either way, construction stops at the first bad key.
     */
    public GitStatistics(Properties props) {
        this.numberOfPackedObjects = Long.parseLong(props.get("numberOfPackedObjects").toString());
        this.numberOfPackFiles = Long.parseLong(props.get("numberOfPackFiles").toString());
        this.numberOfLooseObjects = Long.parseLong(props.get("numberOfLooseObjects").toString());
        this.sizeOfLooseObjects = Long.parseLong(props.get("sizeOfLooseObjects").toString());
        this.sizeOfPackedObjects = Long.parseLong(props.get("sizeOfPackedObjects").toString());
        this.numberOfLooseRefs = Long.parseLong(props.get("numberOfLooseRefs").toString());
        this.numberOfPackedRefs = Long.parseLong(props.get("numberOfPackedRefs").toString());
    }
}
