// Stand-in for Jira's SearchResults: one page of the issues a search found, and the total.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.PagerFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResults {

    private final List<Issue> issues;
    private final int total;
    private final PagerFilter pagerFilter;

    public SearchResults(List<Issue> issues, int total, PagerFilter pagerFilter) {
        this.issues = Collections.unmodifiableList(new ArrayList<Issue>(issues));
        this.total = total;
        this.pagerFilter = pagerFilter;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public int getTotal() {
        return total;
    }

    public int getStart() {
        return pagerFilter == null ? 0 : pagerFilter.getStart();
    }
}
