/*
 * Calls issue-service operations through the version-neutral JiraUserWrapper, so callers never
 * handle either user type directly. Writes go through two steps: an input object from
 * newIssueInputParameters is checked by a validate method, and the resulting validation object is
 * passed with a user to transition, create, assign or update. Because failed validation calls turn
 * into null, a null validation object can reach the second step and is handed to the service as it
 * is. createIssueEvent differs: it builds an IssueEvent through its constructor and lets failures
 * escape.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Throwables;
import com.galdatix.jira.git.users.JiraUserWrapper;
import com.galdatix.jira.git.utils.JiraUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Wraps IssueService calls whose user parameter type differs by version. Each method resolves its
 * target by name and parameter types on every call, passing the ApplicationUser from version 7 on
 * and the directory User before it. Except in createIssueEvent, any failure is caught and null is
 * returned; transition, create, assign and update also log it. This covers a null user, a missing
 * method or an exception thrown by the service.
 */
public class CompatibilityIssueService {

    /**
     * Injected service whose runtime class is searched for each method; getDeclaredMethod only
     * finds methods that class declares itself, not inherited ones.
     */
    private final IssueService issueService;
    /**
     * Fixed at construction, so the user type passed never changes for the life of this object.
     */
    private final boolean isJira7;
    final private static Logger log = Logger.getLogger(CompatibilityIssueService.class);


    public CompatibilityIssueService(IssueService issueService, JiraUtils jiraUtils) {
        this.issueService = issueService;
        isJira7 = jiraUtils.isVersionGreaterOrEqualsThan(7);
    }


    /**
     * The Long and String overloads are told apart only by the second parameter type in the
     * lookup: getIssue(user, 10000L) resolves the id variant, and getIssue(user, "ABC-1") resolves
     * the key variant.
     */
    public IssueService.IssueResult getIssue(JiraUserWrapper user, Long issueId) {
        IssueService.IssueResult result = null;

        try {
            Method getIssue =
                    issueService.getClass().getDeclaredMethod("getIssue",
                            isJira7 ? ApplicationUser.class : User.class, Long.class);
            result =
                    (IssueService.IssueResult) getIssue.invoke(issueService, isJira7 ? user.getApplicationUser()
                            : user.getDirectoryUser(), issueId);
        } catch (Exception e) {
        }

        // Stays null when the lookup or the call fails; unlike transition, this path logs nothing.
        return result;
    }

    public IssueService.IssueResult getIssue(JiraUserWrapper user, String issueKey) {
        IssueService.IssueResult result = null;

        try {
            Method getIssue =
                    issueService.getClass().getDeclaredMethod("getIssue",
                            isJira7 ? ApplicationUser.class : User.class, String.class);
            result =
                    (IssueService.IssueResult) getIssue.invoke(issueService, isJira7 ? user.getApplicationUser()
                            : user.getDirectoryUser(), issueKey);
        } catch (Exception e) {
        }

        return result;
    }


    public IssueService.IssueResult transition(JiraUserWrapper user,
            IssueService.TransitionValidationResult validated) {
        // Starts as null, so a failed lookup or call falls through to the return with nothing set.
        IssueService.IssueResult result = null;

        try {
            Method getIssue =
                    issueService.getClass().getDeclaredMethod("transition",
                            isJira7 ? ApplicationUser.class : User.class,
                            IssueService.TransitionValidationResult.class);
            result =
                    (IssueService.IssueResult) getIssue.invoke(issueService, isJira7 ? user.getApplicationUser()
                            : user.getDirectoryUser(), validated);
        } catch (Exception e) {
            log.warn("Issue transition failed", e);
        }

        return result;
    }


    public IssueService.TransitionValidationResult validateTransition(JiraUserWrapper user,
            Long issueId, int descriptorId, IssueInputParameters input) {

        IssueService.TransitionValidationResult result = null;
        try {
            // The descriptor id is looked up as the primitive int.class, and an Integer.class
            // lookup would not match; invoke boxes descriptorId and unboxes it for the call.
            Method getIssue =
                    issueService.getClass().getDeclaredMethod("validateTransition",
                            isJira7 ? ApplicationUser.class : User.class, Long.class, int.class,
                            IssueInputParameters.class);
            result =
                    (IssueService.TransitionValidationResult) getIssue.invoke(issueService, isJira7
                            ? user.getApplicationUser() : user.getDirectoryUser(), issueId,
                            descriptorId, input);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Delegated directly because this call takes no user, so it needs no reflection.
     */
    public IssueInputParameters newIssueInputParameters() {
        return issueService.newIssueInputParameters();
    }


    public IssueService.CreateValidationResult validateCreate(JiraUserWrapper reporter,
            IssueInputParameters params) {
        IssueService.CreateValidationResult result = null;
        try {
            Method validateCreate =
                    issueService.getClass().getDeclaredMethod("validateCreate",
                            isJira7 ? ApplicationUser.class : User.class, IssueInputParameters.class);
            // The reporter is the user the validation runs as, and its result is what create
            // expects as its second argument.
            result =
                    (IssueService.CreateValidationResult) validateCreate.invoke(issueService, isJira7 ? reporter
                            .getApplicationUser() : reporter.getDirectoryUser(), params);
        } catch (Exception e) {
        }

        return result;
    }


    public IssueService.IssueResult create(JiraUserWrapper reporter,
            IssueService.CreateValidationResult params) {
        IssueService.IssueResult result = null;

        try {
            Method create =
                    issueService.getClass().getDeclaredMethod("create",
                            isJira7 ? ApplicationUser.class : User.class,
                            IssueService.CreateValidationResult.class);
            // The validation object from validateCreate is passed back to the service unchanged;
            // this wrapper never inspects it.
            result =
                    (IssueService.IssueResult) create.invoke(issueService, isJira7 ? reporter.getApplicationUser()
                            : reporter.getDirectoryUser(), params);
        } catch (Exception e) {
            log.warn("Issue creation failed", e);
        }
        return result;
    }


    public IssueEvent createIssueEvent(Issue issue, @Nullable Map params,
            @Nullable JiraUserWrapper user, Long eventType) {
        try {
            // getConstructor finds only public constructors, and the Map and Long parameters must
            // match the declared types exactly, not subtypes.
            Constructor<IssueEvent> constructor =
                    IssueEvent.class.getConstructor(Issue.class, Map.class,
                            isJira7 ? ApplicationUser.class : User.class, Long.class);
            // Both user types are held as Principal so one variable covers either branch; a null
            // user gives a null principal rather than an exception.
            Principal principal =
                    (user == null) ? null : isJira7 ? user.getApplicationUser() : user
                            .getDirectoryUser();
            return constructor.newInstance(issue, params, principal, eventType);
        } catch (Exception e) {
            // Guava's propagate rethrows runtime exceptions and errors unchanged and wraps checked
            // ones in a RuntimeException, so an exception from the IssueEvent constructor arrives
            // as an InvocationTargetException inside that RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    public IssueService.AssignValidationResult validateAssign(JiraUserWrapper user, Long issueId,
            String assignee) {
        IssueService.AssignValidationResult assignValidationResult = null;

        try {
            Method validateAssign =
                    issueService.getClass().getDeclaredMethod("validateAssign",
                            isJira7 ? ApplicationUser.class : User.class, Long.class, String.class);
            // The assignee string is handed through unchanged for the service to check.
            assignValidationResult =
                    (IssueService.AssignValidationResult) validateAssign.invoke(issueService, isJira7 ? user
                            .getApplicationUser() : user.getDirectoryUser(), issueId, assignee);
        } catch (Exception e) {
        }
        // Null only when the reflective lookup or call failed; any result the service returns,
        // valid or not, is passed back.
        return assignValidationResult;
    }


    public IssueService.IssueResult assign(JiraUserWrapper user,
            IssueService.AssignValidationResult assignResult) {
        IssueService.IssueResult result = null;

        try {
            Method assign =
                    issueService.getClass().getDeclaredMethod("assign",
                            isJira7 ? ApplicationUser.class : User.class,
                            IssueService.AssignValidationResult.class);
            result =
                    (IssueService.IssueResult) assign.invoke(issueService, isJira7 ? user.getApplicationUser()
                            : user.getDirectoryUser(), assignResult);
        } catch (Exception e) {
            log.warn("Issue assignment failed", e);
        }

        return result;
    }

    public IssueService.UpdateValidationResult validateUpdate(JiraUserWrapper user, Long issueId,
            IssueInputParameters input) {
        IssueService.UpdateValidationResult result = null;

        try {
            Method validateUpdate =
                    issueService.getClass().getDeclaredMethod("validateUpdate",
                            isJira7 ? ApplicationUser.class : User.class, Long.class,
                            IssueInputParameters.class);
            // Validates the input against the issue id for the given user, and the returned object
            // is what update takes.
            result =
                    (IssueService.UpdateValidationResult) validateUpdate.invoke(issueService, isJira7 ? user
                            .getApplicationUser() : user.getDirectoryUser(), issueId, input);
        } catch (Exception e) {
        }

        // As in the other validate methods, failures are swallowed without logging and leave null.
        return result;
    }

    public IssueService.IssueResult update(JiraUserWrapper user,
            IssueService.UpdateValidationResult validated) {
        IssueService.IssueResult result = null;

        try {
            Method update =
                    issueService.getClass().getDeclaredMethod("update",
                            isJira7 ? ApplicationUser.class : User.class,
                                    IssueService.UpdateValidationResult.class);
            // Only the validation result from validateUpdate is passed here; the input parameters
            // are not sent again.
            result =
                    (IssueService.IssueResult) update.invoke(issueService, isJira7 ? user.getApplicationUser()
                            : user.getDirectoryUser(), validated);
        } catch (Exception e) {
            log.warn("Issue update failed", e);
        }

        return result;
    }
}
