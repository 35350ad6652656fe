// Stand-in for the DVCS connector's SmartcommitsService: runs a commit's smart-commit commands.
package com.atlassian.jira.plugins.dvcs.smartcommits;

import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommandsResults;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;

public interface SmartcommitsService {
    CommandsResults doCommands(CommitCommands commands);
}
