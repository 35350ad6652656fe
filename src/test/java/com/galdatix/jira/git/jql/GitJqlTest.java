/*
 * Checks the Git custom fields that exist after start-up. The branch field must return the
 * branches of an issue's commits, the commits-referenced field must say whether any commit names
 * the issue, both must render on the issue page, and a JQL search on the branch must find the
 * issue. The branch searcher's clause validator is then called directly with hand-built clauses to
 * check its errors for an unsupported operator, an empty value and JQL turned off in global
 * settings. tearDown turns JQL back on after each test.
 */
package com.galdatix.jira.git.jql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.StubIssueManager;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;

import jirahost.TestJira;

/** The Git fields made at start, their values, and the branch searcher's clauses; then the validators' errors. */
public class GitJqlTest {

    /**
     * Looked up in setUp; the validator is given the user the query runs as.
     */
    private ApplicationUser developer;

    @Before
    public void setUp() {
        TestJira.licensed(true);
        developer = TestJira.component(UserManager.class).getUserByName("developer");
    }

    @After
    public void tearDown() {
        // Undoes what the tests changed, so the next test does not start with JQL off.
        TestJira.licensed(false);
        TestJira.component(GlobalSettingsManager.class).setEnabledJql(true);
    }

    /**
     * Finds a custom field by its display name and fails with that name when no such field exists.
     */
    private static CustomField field(String name) {
        for (CustomField field : TestJira.component(CustomFieldManager.class).getCustomFieldObjects()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * The branch field's searcher provides the clause handler that holds the validator.
     */
    private static CustomFieldSearcherClauseHandler branchClauses() {
        return field(GitCustomFieldsManager.GIT_BRANCH_FIELD_NAME).getCustomFieldSearcher().getCustomFieldSearcherClauseHandler();
    }

    /**
     * Uses the field's primary JQL clause name, so the tests do not depend on what that name is.
     */
    private static TerminalClause clause(Operator operator, com.atlassian.query.operand.Operand operand) {
        return new TerminalClauseImpl(field(GitCustomFieldsManager.GIT_BRANCH_FIELD_NAME).getClauseNames().getPrimaryName(), operator, operand);
    }

    @Test
    public void fieldsShowBranchesAndSearchFindsTheIssue() throws Exception {
        StubIssueManager issues = (StubIssueManager) TestJira.component(IssueManager.class);
        StubIssue linked = issues.createIssue("TEST", "jql", "admin");
        StubIssue unlinked = issues.createIssue("TEST", "jql none", "admin");
        // nanoTime makes the repository name unique within the shared host, and the commit names
        // linked, so linked gets a branch.
        TestJira.addRepository("jql-" + System.nanoTime(), TestJira.gitRepository(linked.getKey() + " on a branch"));

        CustomField branch = field(GitCustomFieldsManager.GIT_BRANCH_FIELD_NAME);
        assertEquals(Collections.singleton("master"), branch.getValue(linked));
        // An issue without commits gives null, not an empty set.
        assertNull(branch.getValue(unlinked));
        assertEquals(Boolean.TRUE, field(GitCustomFieldsManager.GIT_COMMITS_REFERENCED_FIELD_NAME).getValue(linked));
        String page = TestJira.get("/browse/" + linked.getKey(), "developer").body;
        // The page shows both values, with the boolean rendered as Yes.
        assertTrue(page, page.contains(">Git Branch: master</div>") && page.contains(">Git Commits Referenced: Yes</div>"));

        // The search goes through the issue navigator with the URL-encoded query "<primary name> =
        // master".
        String found = TestJira.call("GET", "/issues/?jql=" + URLEncoder.encode(branch.getClauseNames().getPrimaryName() + " = master",
                StandardCharsets.UTF_8), "developer", null, null).body;
        // The trailing newline keeps a key such as TEST-1 from matching inside TEST-12.
        assertTrue(found, found.contains(linked.getKey() + "\n"));
        assertFalse(found, found.contains(unlinked.getKey() + "\n"));
    }

    @Test
    public void validatorRejectsDisabledJqlOtherOperatorsAndEmptyBranches() {
        MessageSet operator = branchClauses().getClauseValidator().validate(developer, clause(Operator.NOT_IN, new MultiValueOperand("a", "b")));
        // clause(Operator.IN, null) only borrows the clause name for the expected message; its
        // operator and operand play no part.
        assertEquals(Collections.singleton("The operator not in is not supported for the field "
                + clause(Operator.IN, null).getName() + "."), operator.getErrorMessages());

        // An EMPTY operand is rejected, because a branch search needs a name.
        MessageSet empty = branchClauses().getClauseValidator().validate(developer, clause(Operator.EQUALS, new EmptyOperand()));
        assertEquals(Collections.singleton("The branch name must not be empty."), empty.getErrorMessages());

        // With JQL turned off in global settings, even a valid "= master" clause fails; tearDown
        // turns JQL back on.
        TestJira.component(GlobalSettingsManager.class).setEnabledJql(false);
        MessageSet disabled = branchClauses().getClauseValidator().validate(developer, clause(Operator.EQUALS, new SingleValueOperand("master")));
        assertEquals(Collections.singleton("Git JQL fields are turned off in the global settings."), disabled.getErrorMessages());
    }

    @Test(expected = FieldValidationException.class)
    public void commitsReferencedAcceptsOnlyTrueOrFalse() {
        // A value other than true or false, such as "maybe", must throw FieldValidationException.
        field(GitCustomFieldsManager.GIT_COMMITS_REFERENCED_FIELD_NAME).getCustomFieldType().getSingularObjectFromString("maybe");
    }
}
