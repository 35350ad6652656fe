/*
 * Publishes events straight to the host's EventPublisher and checks what the add-on's listeners
 * do. With resolved status required for code review, an issue update closes the issue's open pull
 * requests. An uninstall event for the add-on removes its custom fields. Each test restores what
 * it changed in finally, because later tests share the global settings and the fields.
 */
package com.galdatix.jira.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.function.Predicate;

import org.junit.Test;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.StubIssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2.ConfType;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2.State;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.jql.GitCustomFieldsManager;

import jirahost.TestJira;

/** The add-on's lifecycle and Jira events, as the event publisher delivers them. */
public class PluginEventsTest {

    @Test
    public void issueEventClosesPullRequestsOfAnIssueOutOfReview() {
        StubIssue issue = ((StubIssueManager) TestJira.component(IssueManager.class)).createIssue("TEST", "events", "admin");
        CodeReviewDao reviews = TestJira.component(CodeReviewDao.class);
        // One open pull request, feature into master, on repository 1, for an issue left in its
        // created status.
        reviews.createRequest(issue.getId(), 1, ConfType.BRANCH, "feature", ConfType.BRANCH, "master", "admin", State.OPEN);
        GlobalSettingsManager settings = TestJira.component(GlobalSettingsManager.class);
        // The setting may be null, and it is restored as read.
        Boolean before = settings.getCodeReviewRequiredResolvedStatus();
        settings.setCodeReviewRequiredResolvedStatus(true);
        try {
            EventPublisher publisher = TestJira.component(EventPublisher.class);
            // A created event leaves the request open, so only the update below closes it.
            publisher.publish(new IssueEvent(issue, Collections.emptyMap(), null, EventType.ISSUE_CREATED_ID));
            assertEquals(1, reviews.findRequestsForIssue(issue.getId(), State.OPEN).size());
            // The issue was never moved to a resolved status, so with the setting on, the update
            // closes its one open request and 0 remain.
            publisher.publish(new IssueEvent(issue, Collections.emptyMap(), null, EventType.ISSUE_UPDATED_ID));
            assertEquals(0, reviews.findRequestsForIssue(issue.getId(), State.OPEN).size());
        } finally {
            settings.setCodeReviewRequiredResolvedStatus(before);
        }
    }

    @Test
    public void uninstallRemovesTheAddOnsCustomFields() {
        CustomFieldManager fields = TestJira.component(CustomFieldManager.class);
        // Matches fields whose type key starts with the add-on's plugin key and a colon; fields
        // with no type are skipped.
        Predicate<CustomField> ours = field -> field.getCustomFieldType() != null
                && field.getCustomFieldType().getKey().startsWith(TestJira.host().descriptor().pluginKey() + ":");
        // Precondition that the add-on's fields exist, so that a count of 0 afterwards means they
        // were removed.
        assertTrue(fields.getCustomFieldObjects().stream().anyMatch(ours));
        try {
            TestJira.component(EventPublisher.class).publish(new PluginUninstalledEvent(
                    TestJira.component(PluginAccessor.class).getPlugin(TestJira.host().descriptor().pluginKey())));
            assertEquals(0, fields.getCustomFieldObjects().stream().filter(ours).count());
        } finally {
            // Puts the fields back, since the host lives on for later tests that expect them.
            TestJira.component(GitCustomFieldsManager.class).recreateGitPluginFieldsIfNeeded();
        }
    }
}
