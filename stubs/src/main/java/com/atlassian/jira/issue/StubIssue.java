// Stand-in for a Jira issue: its fields, status, comments and work logs, held in memory.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.issuetype.StubIssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.priority.StubPriority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.resolution.StubResolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.StubStatus;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StubIssue implements MutableIssue {
    private Long id;
    private String key;
    private Project project;
    private String summary;
    private String description;
    private IssueType issueType = StubIssueType.TASK;
    private Priority priority = StubPriority.MEDIUM;
    private Resolution resolution;
    private Status status = StubStatus.TO_DO;
    private Issue parent;
    private ApplicationUser reporter;
    private ApplicationUser assignee;
    private Timestamp created;
    private Timestamp updated;
    private Long estimate;
    private Long originalEstimate;
    private Long timeSpent;
    private final List<Comment> comments = new ArrayList<>();
    private final List<Worklog> worklogs = new ArrayList<>();

    public StubIssue(Project project, String summary, ApplicationUser reporter) {
        this.project = project;
        this.summary = summary;
        this.reporter = reporter;
        this.created = new Timestamp(System.currentTimeMillis());
        this.updated = created;
    }

    /** A copy of the fields of another issue, without id, key, comments or work logs. */
    public StubIssue(Issue other) {
        this(other.getProjectObject(), other.getSummary(), other.getReporter());
        this.issueType = other.getIssueTypeObject();
        this.priority = other.getPriorityObject();
        this.assignee = other.getAssignee();
        if (other instanceof StubIssue) {
            this.description = ((StubIssue) other).description;
        }
    }

    /** Called by the issue store when it stores a new issue. */
    public void assign(Long id, String key) {
        this.id = id;
        this.key = key;
    }

    /** Makes this issue a sub-task of the parent (the sub-task link). */
    public void setParentObject(Issue parent) {
        this.parent = parent;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public Long getProjectId() {
        return project == null ? null : project.getId();
    }

    public Project getProjectObject() {
        return project;
    }

    public IssueType getIssueTypeObject() {
        return issueType;
    }

    public Priority getPriorityObject() {
        return priority;
    }

    public Resolution getResolutionObject() {
        return resolution;
    }

    public Status getStatusObject() {
        return status;
    }

    /** Sets the status; Done sets the resolution "Done", any other status clears it. */
    public void setStatus(Status status) {
        // This stub ties the resolution to the status; in Jira, setting the status leaves the
        // resolution alone and a workflow transition sets it.
        this.status = status;
        this.resolution = status == StubStatus.DONE ? StubResolution.DONE : null;
    }

    public Issue getParentObject() {
        return parent;
    }

    public boolean isSubTask() {
        return parent != null || (issueType != null && issueType.isSubTask());
    }

    public ApplicationUser getAssignee() {
        return assignee;
    }

    public ApplicationUser getReporter() {
        return reporter;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIssueTypeObject(IssueType issueType) {
        this.issueType = issueType;
    }

    public void setReporter(ApplicationUser reporter) {
        this.reporter = reporter;
    }

    public void setAssignee(ApplicationUser assignee) {
        this.assignee = assignee;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    public void setEstimate(Long estimate) {
        this.estimate = estimate;
    }

    public void setOriginalEstimate(Long originalEstimate) {
        this.originalEstimate = originalEstimate;
    }

    public void setTimeSpent(Long timeSpent) {
        this.timeSpent = timeSpent;
    }

    /** The issue object is its own record here, so storing keeps what was set. */
    public void store() {
    }

    public synchronized Comment addComment(ApplicationUser author, String body) {
        Comment comment = new Comment(author, body, new Timestamp(System.currentTimeMillis()));
        comments.add(comment);
        updated = comment.created;
        return comment;
    }

    public synchronized List<Comment> getComments() {
        return Collections.unmodifiableList(new ArrayList<>(comments));
    }

    /** Logs work; the issue's time spent grows by the seconds given. */
    public synchronized Worklog addWorklog(ApplicationUser author, long seconds, String comment, java.util.Date started) {
        Worklog worklog = new Worklog(author, seconds, comment, started);
        worklogs.add(worklog);
        timeSpent = (timeSpent == null ? 0L : timeSpent) + seconds;
        updated = new Timestamp(System.currentTimeMillis());
        return worklog;
    }

    public synchronized List<Worklog> getWorklogs() {
        return Collections.unmodifiableList(new ArrayList<>(worklogs));
    }

    @Override
    public String toString() {
        return key;
    }

    /** A comment on the issue. */
    public static class Comment {
        public final ApplicationUser author;
        public final String body;
        public final Timestamp created;

        public Comment(ApplicationUser author, String body, Timestamp created) {
            this.author = author;
            this.body = body;
            this.created = created;
        }
    }

    /** Work logged on the issue. */
    public static class Worklog {
        public final ApplicationUser author;
        public final long timeSpentSeconds;
        public final String comment;
        public final java.util.Date started;

        public Worklog(ApplicationUser author, long timeSpentSeconds, String comment, java.util.Date started) {
            this.author = author;
            this.timeSpentSeconds = timeSpentSeconds;
            this.comment = comment;
            this.started = started;
        }
    }
}
