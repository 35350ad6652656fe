// Stand-in for Jira's PagerFilter: which page (start, size) of search results to return.
package com.atlassian.jira.web.bean;

import java.util.List;

public class PagerFilter<T> {

    private final int start;
    private final int max;

    public PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, -1);
    }

    public int getStart() {
        return start;
    }

    /** -1 means no limit. */
    public int getMax() {
        return max;
    }

    /** The page of the list this filter selects. */
    public List<T> getCurrentPage(List<T> all) {
        int from = Math.min(Math.max(start, 0), all.size());
        int to = max < 0 ? all.size() : Math.min(all.size(), from + max);
        return all.subList(from, to);
    }
}
