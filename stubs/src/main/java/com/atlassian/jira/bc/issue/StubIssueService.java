// Stand-in for Jira's IssueService: issues from the in-memory store, visible with Browse Projects (10).
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.StubIssueInputParameters;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.issuetype.StubIssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class StubIssueService implements IssueService {
    private static final int BROWSE = 10;
    private static final int CREATE_ISSUES = 11;

    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final UserManager userManager;

    public StubIssueService(IssueManager issueManager, ProjectManager projectManager,
            PermissionManager permissionManager, UserManager userManager) {
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.userManager = userManager;
    }

    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        return visible(user, issueManager.getIssueObject(issueId));
    }

    public IssueResult getIssue(ApplicationUser user, String issueKey) {
        return visible(user, issueManager.getIssueObject(issueKey));
    }

    private IssueResult visible(ApplicationUser user, MutableIssue issue) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (issue == null) {
            errors.addErrorMessage("The issue no longer exists.");
            return new IssueResult(null, errors);
        }
        if (!permissionManager.hasPermission(BROWSE, issue, user)) {
            errors.addErrorMessage("You do not have the permission to see the specified issue.");
            return new IssueResult(null, errors);
        }
        return new IssueResult(issue, errors);
    }

    public IssueInputParameters newIssueInputParameters() {
        return new StubIssueInputParameters();
    }

    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters) {
        StubIssueInputParameters p = (StubIssueInputParameters) parameters;
        ErrorCollection errors = new SimpleErrorCollection();
        Project project = projectManager.getProjectObj(p.projectId);
        IssueType type = p.issueTypeId == null ? StubIssueType.TASK : StubIssueType.byId(p.issueTypeId);
        if (project == null) {
            errors.addError("pid", "Select a valid project.");
        } else if (!permissionManager.hasPermission(CREATE_ISSUES, project, user)) {
            errors.addErrorMessage("You do not have permission to create issues in this project.");
        }
        if (type == null || type.isSubTask()) {
            errors.addError("issuetype", "The issue type selected is invalid.");
        }
        if (p.summary == null || p.summary.trim().isEmpty()) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        if (errors.hasAnyErrors()) {
            return new CreateValidationResult(null, errors);
        }
        ApplicationUser reporter = p.reporterName == null ? user : userManager.getUserByName(p.reporterName);
        StubIssue issue = new StubIssue(project, p.summary, reporter);
        issue.setDescription(p.description);
        issue.setIssueTypeObject(type);
        issue.setAssignee(p.assigneeName == null ? null : userManager.getUserByName(p.assigneeName));
        return new CreateValidationResult(issue, errors);
    }

    public IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        ErrorCollection errors = new SimpleErrorCollection();
        // An invalid validation result comes back here as a result with an error message, while
        // Jira's create throws IllegalStateException for it.
        if (createValidationResult.getIssue() == null) {
            errors.addErrorMessage("The issue is not valid.");
            return new IssueResult(null, errors);
        }
        try {
            return new IssueResult((MutableIssue) issueManager.createIssueObject(user, createValidationResult.getIssue()), errors);
        } catch (CreateException e) {
            errors.addErrorMessage(e.getMessage());
            return new IssueResult(null, errors);
        }
    }
}
