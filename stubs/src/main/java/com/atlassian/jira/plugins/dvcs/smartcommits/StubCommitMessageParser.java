// Stand-in for the smart-commit parser: "KEY-1 KEY-2 #comment text #time 1h 30m text #done" gives, for
// each issue key, the #commands that follow it, each with the text up to the next command or key.
package com.atlassian.jira.plugins.dvcs.smartcommits;

import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubCommitMessageParser implements CommitMessageParser {
    private static final Pattern TOKEN = Pattern.compile(
            "(?<![A-Za-z0-9_])([A-Z][A-Z0-9_]+-[0-9]+)(?![A-Za-z0-9_])|(?<!\\S)#([A-Za-z][A-Za-z0-9_-]*)");

    public StubCommitMessageParser() {
    }

    public CommitCommands parseCommitComment(String message) {
        CommitCommands result = new CommitCommands();
        if (message == null) {
            return result;
        }
        List<String> keys = new ArrayList<>();
        boolean commandSeen = false;
        Matcher m = TOKEN.matcher(message);
        boolean found = m.find();
        while (found) {
            String key = m.group(1);
            String command = m.group(2);
            int argsStart = m.end();
            found = m.find();
            if (key != null) {
                if (commandSeen) {
                    keys.clear();
                    commandSeen = false;
                }
                keys.add(key);
            } else if (!keys.isEmpty()) {
                commandSeen = true;
                String args = message.substring(argsStart, found ? m.start() : message.length()).trim();
                for (String k : keys) {
                    result.getCommands().add(new CommitCommands.CommitCommand(k, command.toLowerCase(), args));
                }
            }
        }
        return result;
    }
}
