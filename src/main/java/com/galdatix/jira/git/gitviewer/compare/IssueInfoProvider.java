/*
 * Turns the commits of a comparison into Jira issue data. Issue keys are pulled from each commit's
 * full message and from its notes, then joined into one issuekey in query. That query is run as
 * the given user, either to load the issues or only to count them. Loaded issues become IssueInfo
 * beans, which carry null-safe display fields for the viewer and a position number taken from the
 * search order. The loaded issues are kept in a field, and each findIssues search replaces what
 * the previous one stored.
 */
package com.galdatix.jira.git.gitviewer.compare;

import org.apache.commons.lang.StringUtils;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.galdatix.jira.git.revisions.NoteInfo;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.JiraUtilsImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

public class IssueInfoProvider {

    private SearchService searchService;
    /**
     * Replaced by every findIssues search that completes; starts as an immutable empty list.
     */
    private List<Issue> issues = Collections.emptyList();

    private static Logger log = Logger.getLogger(IssueInfoProvider.class);

    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final I18nHelper i18nHelper;

    /**
     * One issue flattened for the view. Type, priority and status fields stay null when the issue
     * lacks them, while fromIssue always fills assignee, resolution and priorityOrder.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static class IssueInfo {
        
        private String priorityName;
        private String priorityDescription;
        private String priorityIconUrl;
        private Long priorityOrder;
        private String issueKey;
        /**
         * 1-based position in the search results, set by findIssues; stays null when the bean is
         * built through fromIssue alone.
         */
        private Integer issueKeyOrder;
        private String issueSummary;
        private Assignee assignee;
        private String status;
        private String statusColorName;
        private Long statusOrder;
        private String resolution;
        private String typeName;
        private String typeDescription;
        private String typeIconUrl;

        /**
         * An unassigned issue still gets an Assignee, with a null name and a translated
         * placeholder as its display name.
         */
        static class Assignee {

            private String name;
            private String displayName;

            public String getName() {
                return name;
            }

            public String getDisplayName() {
                return displayName;
            }

        }

        public static IssueInfo fromIssue(final Issue issue, GitJiraUsersUtil gitJiraUsersUtil, I18nHelper i18nHelper) {
            final IssueInfo issueInfo = new IssueInfo();
            final IssueType issueType = issue.getIssueTypeObject();
            issueInfo.typeName = issueType == null ? null : issueType.getName();
            issueInfo.typeDescription = issueType == null ? null : issueType.getDescription();
            issueInfo.typeIconUrl = issueType == null ? null : issueType.getCompleteIconUrl();
            final Priority priority = issue.getPriorityObject();
            issueInfo.priorityName = priority == null ? null : priority.getName();
            issueInfo.priorityDescription = priority == null ? null : priority.getDescription();
            issueInfo.priorityIconUrl = priority == null ? null : priority.getCompleteIconUrl();
            // Issues without a priority sort as sequence 1.
            issueInfo.priorityOrder = priority == null ? 1L : priority.getSequence().longValue();
            final ApplicationUser assignee = gitJiraUsersUtil.extractAssignee(issue);
            issueInfo.assignee = new Assignee();
            // An assignee whose display name is empty is treated like no assignee, so the name is
            // left null as well.
            if (assignee == null || StringUtils.isEmpty(assignee.getDisplayName())) {
                issueInfo.assignee.displayName = i18nHelper.getText("git-plugin-viewer.issues.null.assignee");
            } else {
                issueInfo.assignee.name = assignee.getName();
                issueInfo.assignee.displayName = assignee.getDisplayName();
            }
            issueInfo.issueKey = issue.getKey();
            issueInfo.issueSummary = issue.getSummary();
            final Status status = issue.getStatusObject();
            issueInfo.status = status == null ? null : status.getName();
            issueInfo.statusOrder = status == null ? null : status.getSequence();
            final StatusCategory statusCategory = status == null ? null : status.getStatusCategory();
            issueInfo.statusColorName = statusCategory == null ? null : statusCategory.getColorName();
            final Resolution resolution = issue.getResolutionObject();
            // A missing or blank resolution shows the translated placeholder instead of null.
            if (resolution == null || StringUtils.isEmpty(resolution.getName())) {
                issueInfo.resolution = i18nHelper.getText("git-plugin-viewer.issues.null.resolution");
            } else {
                issueInfo.resolution = resolution.getName();
            }
            return issueInfo;
        }

        public String getPriorityName() {
            return priorityName;
        }

        public String getPriorityDescription() {
            return priorityDescription;
        }

        public String getPriorityIconUrl() {
            return priorityIconUrl;
        }

        public String getIssueKey() {
            return issueKey;
        }

        public String getIssueSummary() {
            return issueSummary;
        }

        public Assignee getAssignee() {
            return assignee;
        }

        public String getStatus() {
            return status;
        }

        public String getResolution() {
            return resolution;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getTypeDescription() {
            return typeDescription;
        }

        public String getTypeIconUrl() {
            return typeIconUrl;
        }

        public Integer getIssueKeyOrder() {
            return issueKeyOrder;
        }

        public Long getPriorityOrder() {
            return priorityOrder;
        }

        public String getStatusColorName() {
            return statusColorName;
        }

        public Long getStatusOrder() {
            return statusOrder;
        }

        public void setIssueKeyOrder(Integer issueKeyOrder) {
            this.issueKeyOrder = issueKeyOrder;
        }

    }

    public IssueInfoProvider(SearchService searchService, GitJiraUsersUtil gitJiraUsersUtil, I18nHelper i18nHelper) {
        this.searchService = searchService;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Returns a new empty list when there are no revisions or no keys are found. On a
     * SearchException the error is logged and an empty list is returned.
     */
    public List<IssueInfo> findIssues(ApplicationUser user, List<RevisionInfo> revisions) {
        if (revisions.size() == 0) {
            return new ArrayList<>();
        }

        String jql = generateJql(revisions);
        if (jql == null) {
            return new ArrayList<>();
        }

        final List<IssueInfo> issueInfoList = new ArrayList<>();
        try {
            SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
            // The unlimited pager fetches every match in one call, so the result size grows with
            // the number of keys.
            SearchResults searchResults = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
            issues = searchResults.getIssues();

            // Positions follow the search order, which the query sorts by issue key: the first
            // result gets 1 and the second gets 2.
            int counter = 1;
            for (final Issue issue : issues) {
                final IssueInfo issueInfo = IssueInfo.fromIssue(issue, gitJiraUsersUtil, i18nHelper);
                issueInfo.setIssueKeyOrder(counter);
                issueInfoList.add(issueInfo);
                counter++;
            }
        } catch (SearchException e) {
            log.error("Error occurred at finding issues: " + e.getMessage(), e);
        }
        return issueInfoList;
    }

    /**
     * Uses the same key extraction as findIssues but fetches only the number of matches; no
     * revisions, no keys or a SearchException all give 0.
     */
    public long countIssues(ApplicationUser user, List<RevisionInfo> revisions) {
        if (revisions.size() == 0) {
            return 0L;
        }
        String jql = generateJql(revisions);
        if (jql == null) {
            return 0L;
        }
        try {
            SearchService.ParseResult parseResult = parseQuery(user, jql);
            long searchResult = searchService.searchCount(user, parseResult.getQuery());
            return searchResult;
        } catch (SearchException e) {
            log.error("Error occurred at counting issues: " + e.getMessage(), e);
            return 0L;
        }
    }

    private String generateJql(List<RevisionInfo> revisions) {
        return generateJql(revisions, true);
    }

    /**
     * Any exception thrown while parsing is swallowed and turned into null.
     */
    private SearchService.ParseResult parseQuery(ApplicationUser user, String jql) {
        try {
            return searchService.parseQuery(user, jql);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keys are gathered into a set, so a key mentioned in several commits or notes appears once.
     * ABC-1 from a message plus ABC-1 and XYZ-7 from a note give a set of two keys. The set's
     * iteration order is not defined, so the order of keys inside the brackets can vary. The
     * method returns null when nothing is found, and callers treat that as no issues.
     */
    private String generateJql(List<RevisionInfo> revisions, boolean orderAsc) {
        Set<String> issueKeys = new HashSet<String>();

        for (RevisionInfo revisionInfo : revisions) {
            issueKeys.addAll(getIssueKeysFromString(revisionInfo.getCommit().getFullMessage()));

            // Revisions without notes contribute only their message.
            if (revisionInfo.getNotes() == null) {
                continue;
            }

            for (NoteInfo note : revisionInfo.getNotes()) {
                if (null != note) {
                    issueKeys.addAll(getIssueKeysFromString(note.getContent()));  
                }
            }
        }

        if (issueKeys.isEmpty()) {
            return null;
        } 

        return generateJql(issueKeys, orderAsc);
    }

    private String generateJql(Set<String> issueKeys, boolean orderAsc) {
        // For ABC-1 and XYZ-7 with orderAsc true this yields issuekey in (ABC-1,XYZ-7)order by
        // issuekey asc; with false the ordering clause is left out.
        return String.format("issuekey in (%s)" + (orderAsc ? "order by issuekey asc" : ""),
                StringUtils.join(issueKeys, ','));
    }

    /**
     * Protected so a subclass can change how keys are extracted; every query built here gets its
     * keys through this method.
     */
    protected List<String> getIssueKeysFromString(String string) {
        return JiraUtilsImpl.getIssueKeysFromString(string);
    }
}
