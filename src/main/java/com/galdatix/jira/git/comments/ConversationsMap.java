/*
 * Groups review comments into conversations, one per file line, and answers which comments belong
 * to a given diff line. Builder.build files each CommentData under a key made of its old line
 * number, new line number and filename. getConversation turns a diff CodeLine into the same key
 * and returns a copy of the matching list. BuilderEmpty yields a map with no conversations, so
 * every lookup on it returns null.
 */
package com.galdatix.jira.git.comments;

import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.users.GitJiraUsersUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationsMap
{
    private final ChangesHelper changesHelper;
    private final String currentRevision;
    private final Map<String, List<CommentData>> conversations;

    public static class BuilderEmpty
    {
        public ConversationsMap build()
        {
            return new ConversationsMap(null, null, new HashMap<String, List<CommentData>>());
        }
    }

    public static class Builder
    {
        private final ChangesHelper changesHelper;
        private final String revision;
        private final GitJiraUsersUtil gitJiraUsersUtil;

        public Builder(ChangesHelper changesHelper, String revision, GitJiraUsersUtil gitJiraUsersUtil)
        {
            this.changesHelper = changesHelper;
            this.revision = revision;
            this.gitJiraUsersUtil = gitJiraUsersUtil;
        }

        /**
         * Comments are appended in the iteration order of the given collection, so each list keeps
         * that order, and comments sharing all three key parts land in one list.
         */
        public ConversationsMap build(Collection<CommentData> comments)
        {
            Map<String, List<CommentData>> conversations = new HashMap<String, List<CommentData>>();
            for (CommentData comment : comments)
            {
                final String key = conversationKey(comment.getOldLineNumber(), comment.getNewLineNumber(), comment.getFilename());
                if (!conversations.containsKey(key))
                {
                    conversations.put(key, new ArrayList<CommentData>());
                }
                conversations.get(key).add(comment);
            }
            return new ConversationsMap(changesHelper, revision, conversations);
        }
    }

    private ConversationsMap(ChangesHelper changesHelper, String currentRevision, Map<String, List<CommentData>> conversations)
    {
        this.changesHelper = changesHelper;
        this.currentRevision = currentRevision;
        this.conversations = conversations;
    }

    public List<CommentData> getConversation(SourceFile file, CodeLine codeLine, String commitId)
    {
        Long oldLine;
        Long newLine;
        switch (codeLine.getType())
        {
            case ADD:
                oldLine = 0L;
                newLine = codeLine.getLineNoNew();
                break;
            case DELETE:
                oldLine = codeLine.getLineNo();
                newLine = 0L;
                break;
            default:
                oldLine = codeLine.getLineNo();
                newLine = codeLine.getLineNoNew();
        }

        final List<CommentData> comments = conversations.get(conversationKey(oldLine, newLine, file.getPath()));
        // Returns null, not an empty list, when a line has no comments; otherwise it returns a
        // copy, so callers may change the list without altering the map.
        return null == comments ? null : new ArrayList<CommentData>(comments);
    }

    private static String conversationKey(Long oldLineNumber, Long newLineNumber, String filename)
    {
        // A null number counts as 0, so null and 0 give the same key; the filename must match the
        // SourceFile path exactly.
        return (oldLineNumber != null ? oldLineNumber : 0) + ":" + (newLineNumber != null ? newLineNumber : 0) + ":" + filename;
    }
}
