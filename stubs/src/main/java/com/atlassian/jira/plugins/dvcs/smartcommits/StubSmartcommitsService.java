// Stand-in for the smart-commit service: on the in-memory issues, as the Jira user with the commit
// author's e-mail, #comment adds a comment, #time logs work (1w = 5d, 1d = 8h) and any other command
// runs the workflow transition of that name ("#start-progress" is "Start Progress"). Each change publishes
// Jira's issue event: commented, work logged, and the generic event of a transition.
package com.atlassian.jira.plugins.dvcs.smartcommits;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.StubIssue;
import com.atlassian.jira.issue.status.StubStatus;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommandsResults;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubSmartcommitsService implements SmartcommitsService {
    private static final int ADD_COMMENTS = 15;
    private static final int WORK_ON_ISSUES = 20;
    private static final int TRANSITION_ISSUES = 46;
    private static final Pattern DURATION = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)([wdhm])(?=\\s|$)");

    private final IssueManager issueManager;
    private final UserSearchService userSearchService;
    private final PermissionManager permissionManager;
    private final EventPublisher eventPublisher;

    public StubSmartcommitsService(IssueManager issueManager, UserSearchService userSearchService,
            PermissionManager permissionManager, EventPublisher eventPublisher) {
        this.issueManager = issueManager;
        this.userSearchService = userSearchService;
        this.permissionManager = permissionManager;
        this.eventPublisher = eventPublisher;
    }

    public CommandsResults doCommands(CommitCommands commands) {
        CommandsResults results = new CommandsResults(!commands.getCommands().isEmpty());
        if (commands.getCommands().isEmpty()) {
            return results;
        }
        ApplicationUser user = null;
        Iterator<ApplicationUser> users = userSearchService.findUsersByEmail(commands.getAuthorEmail()).iterator();
        if (users.hasNext()) {
            user = users.next();
        }
        if (user == null || users.hasNext()) {
            results.addError("No unique Jira user found with the e-mail address " + commands.getAuthorEmail(), null);
            return results;
        }
        for (CommitCommands.CommitCommand command : commands.getCommands()) {
            MutableIssue issue = issueManager.getIssueObject(command.getIssueKey());
            if (!(issue instanceof StubIssue)) {
                results.addError("No issue " + command.getIssueKey(), null);
                continue;
            }
            run((StubIssue) issue, user, command, commands.getCommitDate(), results);
        }
        return results;
    }

    private void run(StubIssue issue, ApplicationUser user, CommitCommands.CommitCommand command, Date date,
            CommandsResults results) {
        String name = command.getCommandName();
        String args = command.getArguments();
        if ("comment".equals(name)) {
            if (!permissionManager.hasPermission(ADD_COMMENTS, issue, user)) {
                results.addError(user.getName() + " may not comment on " + issue.getKey(), null);
            } else if (args.isEmpty()) {
                results.addError("#comment on " + issue.getKey() + " has no text", issue.getKey() + " #comment some text");
            } else {
                issue.addComment(user, args);
                publish(issue, user, EventType.ISSUE_COMMENTED_ID);
            }
        } else if ("time".equals(name)) {
            long seconds = 0;
            Matcher m = DURATION.matcher(args);
            while (m.find()) {
                seconds += (long) (Double.parseDouble(m.group(1)) * unitSeconds(m.group(2)));
                args = args.substring(m.end());
                m = DURATION.matcher(args);
            }
            if (!permissionManager.hasPermission(WORK_ON_ISSUES, issue, user)) {
                results.addError(user.getName() + " may not log work on " + issue.getKey(), null);
            } else if (seconds <= 0) {
                results.addError("#time on " + issue.getKey() + " has no valid duration", issue.getKey() + " #time 1w 2d 4h 30m");
            } else {
                issue.addWorklog(user, seconds, args.trim(), date == null ? new Date() : date);
                publish(issue, user, EventType.ISSUE_WORKLOGGED_ID);
            }
        } else {
            String transitionName = name.replace('-', ' ');
            List<String> open = new ArrayList<>();
            for (StubStatus.Transition t : StubStatus.transitionsFrom(issue.getStatusObject())) {
                open.add("#" + t.name.toLowerCase().replace(' ', '-'));
                if (t.name.equalsIgnoreCase(transitionName)) {
                    if (!permissionManager.hasPermission(TRANSITION_ISSUES, issue, user)) {
                        results.addError(user.getName() + " may not transition " + issue.getKey(), null);
                    } else {
                        issue.setStatus(t.to);
                        if (!args.isEmpty()) {
                            issue.addComment(user, args);
                        }
                        publish(issue, user, EventType.ISSUE_GENERICEVENT_ID);
                    }
                    return;
                }
            }
            results.addError("No transition '" + transitionName + "' from " + issue.getStatusObject().getName()
                    + " on " + issue.getKey(), issue.getKey() + " " + String.join(" or ", open));
        }
    }

    private void publish(StubIssue issue, ApplicationUser user, Long eventTypeId) {
        eventPublisher.publish(new IssueEvent(issue, Collections.emptyMap(), user, eventTypeId));
    }

    /**
     * Here a week is always 5 days and a day always 8 hours, unlike Jira, where hours per day and
     * days per week are time tracking settings.
     */
    private static long unitSeconds(String unit) {
        switch (unit) {
            case "w":
                return 5L * 8 * 3600;
            case "d":
                return 8L * 3600;
            case "h":
                return 3600L;
            default:
                return 60L;
        }
    }
}
