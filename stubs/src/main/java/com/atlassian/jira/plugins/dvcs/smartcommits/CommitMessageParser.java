// Stand-in for the DVCS connector's CommitMessageParser: reads smart-commit commands from a commit message.
package com.atlassian.jira.plugins.dvcs.smartcommits;

import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;

public interface CommitMessageParser {
    CommitCommands parseCommitComment(String message);
}
