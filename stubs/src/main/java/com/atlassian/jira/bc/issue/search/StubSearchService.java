// Stand-in for Jira's issue search: understands the JQL "issuekey in (K-1, K-2...)" with an optional
// "order by issuekey asc|desc", over the in-memory issues the user may browse.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubSearchService implements SearchService {
    private static final Pattern KEYS_JQL = Pattern.compile(
            "\\s*(?:issuekey|key)\\s+in\\s*\\(([^)]*)\\)\\s*(?:order\\s+by\\s+(?:issuekey|key)(?:\\s+(asc|desc))?)?\\s*",
            Pattern.CASE_INSENSITIVE);

    private final IssueManager issueManager;
    private final PermissionManager permissionManager;

    public StubSearchService(IssueManager issueManager, PermissionManager permissionManager) {
        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
    }

    public ParseResult parseQuery(ApplicationUser user, String jql) {
        Matcher m = jql == null ? null : KEYS_JQL.matcher(jql);
        // Any JQL that doesn't fit KEYS_JQL, even JQL that Jira would accept, gives a null query
        // here, as though it were invalid.
        return new ParseResult(m != null && m.matches() ? new QueryImpl(null, jql) : null);
    }

    public SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter) throws SearchException {
        List<Issue> all = find(user, query);
        List<Issue> page = pagerFilter == null ? all : pagerFilter.getCurrentPage(all);
        return new SearchResults(page, all.size(), pagerFilter);
    }

    public long searchCount(ApplicationUser user, Query query) throws SearchException {
        return find(user, query).size();
    }

    private List<Issue> find(ApplicationUser user, Query query) throws SearchException {
        Matcher m = query == null || query.getQueryString() == null ? null : KEYS_JQL.matcher(query.getQueryString());
        if (m == null || !m.matches()) {
            throw new SearchException("Unsupported JQL: " + (query == null ? null : query.getQueryString()));
        }
        List<Issue> issues = new ArrayList<>();
        Set<Long> seen = new LinkedHashSet<>();
        for (String key : m.group(1).split(",")) {
            Issue issue = issueManager.getIssueObject(key.trim().replace("\"", ""));
            if (issue != null && seen.add(issue.getId()) && permissionManager.hasPermission(10, issue, user)) {
                issues.add(issue);
            }
        }
        if (m.group(2) != null || m.group(0).toLowerCase().contains("order")) {
            int order = "desc".equalsIgnoreCase(m.group(2)) ? -1 : 1;
            issues.sort((a, b) -> order * compareKeys(a.getKey(), b.getKey()));
        }
        return issues;
    }

    /** Orders PROJ-2 before PROJ-10: by project key, then by number. */
    private static int compareKeys(String a, String b) {
        int da = a.lastIndexOf('-');
        int db = b.lastIndexOf('-');
        int c = a.substring(0, da).compareTo(b.substring(0, db));
        return c != 0 ? c : Long.compare(Long.parseLong(a.substring(da + 1)), Long.parseLong(b.substring(db + 1)));
    }
}
