// Stand-in for the DVCS connector's CommitCommands: the smart-commit commands of one commit and its author.
package com.atlassian.jira.plugins.dvcs.smartcommits.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommitCommands {
    private final List<CommitCommand> commands = new ArrayList<>();
    private String authorEmail;
    private String authorName;
    private Date commitDate;

    public List<CommitCommand> getCommands() {
        return commands;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        this.authorEmail = authorEmail;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public Date getCommitDate() {
        return commitDate;
    }

    public void setCommitDate(Date commitDate) {
        this.commitDate = commitDate;
    }

    /** One command on one issue: e.g. issue "KEY-1", command "time", arguments "1h 30m fixing". */
    public static class CommitCommand {
        private final String issueKey;
        private final String commandName;
        private final String arguments;

        public CommitCommand(String issueKey, String commandName, String arguments) {
            this.issueKey = issueKey;
            this.commandName = commandName;
            this.arguments = arguments;
        }

        public String getIssueKey() {
            return issueKey;
        }

        public String getCommandName() {
            return commandName;
        }

        public String getArguments() {
            return arguments;
        }
    }
}
