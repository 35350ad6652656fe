// Stand-in for Jira's IssueIndexManager implementation: the host searches its issues in memory, so reindexing only records the keys.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubIssueIndexManager implements IssueIndexManager {

    private final List<String> reindexedKeys = new CopyOnWriteArrayList<String>();

    public StubIssueIndexManager() {
    }

    @Override
    public void reIndex(Issue issue) throws IndexException {
        reindexedKeys.add(issue.getKey());
    }

    @Override
    public long reIndexIssueObjects(Collection<? extends Issue> issues) throws IndexException {
        // Returns the number of issues in this stub, whereas Jira returns the milliseconds the
        // reindex took.
        long n = 0;
        for (Issue issue : issues) {
            reIndex(issue);
            n++;
        }
        return n;
    }

    /** Keys of the issues reindexed so far, one entry per reindex, in order. */
    public List<String> getReindexedIssueKeys() {
        return new ArrayList<String>(reindexedKeys);
    }
}
