// Stand-in for Jira's issue store: issues in memory, keyed PROJ-1, PROJ-2... per project; an update publishes its issue event.
package com.atlassian.jira.issue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.StubProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubIssueManager implements IssueManager {
    private final StubProjectManager projectManager;
    private final UserManager userManager;
    private final EventPublisher eventPublisher;
    private final Map<Long, StubIssue> byId = new LinkedHashMap<>();
    private final Map<String, Long> idByKey = new HashMap<>();
    private final Map<Long, Integer> counters = new HashMap<>();
    private long nextId = 10000;

    public StubIssueManager(ProjectManager projectManager, UserManager userManager, EventPublisher eventPublisher) {
        this.projectManager = (StubProjectManager) projectManager;
        this.userManager = userManager;
        this.eventPublisher = eventPublisher;
    }

    /** Creates an issue in the project with the given key, reported by the named user. */
    public StubIssue createIssue(String projectKey, String summary, String reporterUsername) {
        Project project = projectManager.getProjectObjByKey(projectKey);
        if (project == null) {
            throw new IllegalArgumentException("No project " + projectKey);
        }
        StubIssue issue = new StubIssue(project, summary, userManager.getUserByName(reporterUsername));
        store(issue);
        return issue;
    }

    private synchronized void store(StubIssue issue) {
        Long projectId = issue.getProjectId();
        int number = counters.merge(projectId, 1, Integer::sum);
        StubIssue stored = issue;
        stored.assign(nextId++, issue.getProjectObject().getKey() + "-" + number);
        byId.put(stored.getId(), stored);
        idByKey.put(stored.getKey().toUpperCase(), stored.getId());
    }

    /** Gives an issue a new key (as a move does); the old key keeps finding it. */
    public synchronized void changeKey(String oldKey, String newKey) {
        StubIssue issue = (StubIssue) getIssueObject(oldKey);
        issue.assign(issue.getId(), newKey);
        idByKey.put(newKey.toUpperCase(), issue.getId());
    }

    public synchronized List<StubIssue> getAllIssues() {
        return new ArrayList<>(byId.values());
    }

    public synchronized MutableIssue getIssueObject(Long id) {
        return id == null ? null : byId.get(id);
    }

    public synchronized MutableIssue getIssueObject(String key) {
        return key == null ? null : getIssueObject(idByKey.get(key.toUpperCase()));
    }

    public synchronized MutableIssue getIssueByCurrentKey(String key) {
        MutableIssue issue = getIssueObject(key);
        return issue != null && issue.getKey().equalsIgnoreCase(key) ? issue : null;
    }

    public synchronized Set<String> getAllIssueKeys(Long issueId) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Long> e : idByKey.entrySet()) {
            if (e.getValue().equals(issueId)) {
                keys.add(e.getKey());
            }
        }
        return keys.isEmpty() ? Collections.<String>emptySet() : keys;
    }

    public Issue createIssueObject(ApplicationUser reporter, Issue issue) throws CreateException {
        if (!(issue instanceof StubIssue) || issue.getProjectObject() == null) {
            throw new CreateException("The issue has no project");
        }
        StubIssue stubIssue = (StubIssue) issue;
        if (stubIssue.getReporter() == null) {
            stubIssue.setReporter(reporter);
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (stubIssue.getCreated() == null) {
            stubIssue.setCreated(now);
        }
        if (stubIssue.getUpdated() == null) {
            stubIssue.setUpdated(now);
        }
        // Storing publishes no issue-created event here, unlike Jira's createIssueObject.
        store(stubIssue);
        return stubIssue;
    }

    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        issue.store();
        // The event goes out whatever the dispatch option is, even DO_NOT_DISPATCH, and sendMail
        // is ignored, unlike Jira, which dispatches only when the option asks for it; the change
        // map is always empty here.
        eventPublisher.publish(new IssueEvent(issue, Collections.emptyMap(), user, eventDispatchOption.getEventTypeId()));
        return issue;
    }
}
