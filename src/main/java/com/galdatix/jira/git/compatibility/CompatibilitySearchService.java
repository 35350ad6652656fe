/*
 * Runs JQL parsing, counting and searching through the search service, using the version check
 * against 7 to choose which user type to pass and locating each method by reflection at call time.
 * All three methods turn any failure into a SearchException, so callers handle one checked
 * exception whatever went wrong.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.galdatix.jira.git.users.JiraUserWrapper;
import com.galdatix.jira.git.utils.JiraUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("unchecked")
public class CompatibilitySearchService {

    private final SearchService searchService;
    /**
     * Set once in the constructor; every lookup and argument choice below depends on it.
     */
    private final boolean isJira7;


    public CompatibilitySearchService(SearchService searchService, JiraUtils jiraUtils) {
        this.searchService = searchService;
        this.isJira7 = jiraUtils.isVersionGreaterOrEqualsThan(7);
    }

    
    /**
     * A failure of the service, unwrapped from InvocationTargetException, or of the reflective
     * call is thrown as the cause of a SearchException.
     */
    public SearchService.ParseResult parseQuery(JiraUserWrapper user, String jql) throws SearchException {
        SearchService.ParseResult result = null;

        try {
            // The lookup matches parseQuery by exact parameter types on the service's runtime
            // class; a method that the class only inherits is not found and ends in a
            // SearchException.
            Method parseQuery =
                    searchService.getClass().getDeclaredMethod("parseQuery",
                            isJira7 ? ApplicationUser.class : User.class, String.class);
            result =
                    (SearchService.ParseResult) parseQuery.invoke(searchService, isJira7 ? user.getApplicationUser()
                            : user.getDirectoryUser(), jql);
        } catch (Exception e) {
            // A null user throws NullPointerException while the arguments are built; that is not
            // an InvocationTargetException, so it becomes the cause as it is.
            throw new SearchException(e instanceof InvocationTargetException ? e.getCause() : e);
        }

        return result;
    }

    /**
     * A failed call throws a SearchException, as parseQuery does, rather than looking like a
     * search with no matches.
     */
    public long searchCount(JiraUserWrapper user, Query query) throws SearchException  {
        // This 0 is never returned for a failed call, since every failure rethrows.
        long result = 0;

        try {
            Method searchCount =
                    searchService.getClass().getDeclaredMethod("searchCount",
                            isJira7 ? ApplicationUser.class : User.class, Query.class);

            // The boxed Long is unboxed into result; if the service returned null, unboxing throws
            // inside the try and surfaces as a SearchException.
            result =
                    (Long) searchCount.invoke(searchService, isJira7 ? user.getApplicationUser()
                            : user.getDirectoryUser(), query);
        } catch (Exception e) {
            throw new SearchException(e instanceof InvocationTargetException ? e.getCause() : e);
        }
        return result;
    }

    /**
     * The pager filter is passed through unchanged; a failure throws a SearchException, as
     * parseQuery does.
     */
    public SearchResults search(JiraUserWrapper user, Query query, PagerFilter pagerFilter) throws SearchException  {
        SearchResults result = null;

        try {
            Method search =
                    searchService.getClass().getDeclaredMethod("search",
                            isJira7 ? ApplicationUser.class : User.class, Query.class,
                            PagerFilter.class);
            // The returned SearchResults are handed back as the service built them.
            result =
                    (SearchResults) search.invoke(searchService, isJira7 ? user.getApplicationUser()
                            : user.getDirectoryUser(), query, pagerFilter);
        } catch (Exception e) {
            throw new SearchException(e instanceof InvocationTargetException ? e.getCause() : e);
        }
        return result;
    }
}
