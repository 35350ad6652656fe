/*
 * Contract a diff view reads from: previous and current commit ids, viewer and comment flags, the
 * changed files, and the comments attached to a given code line of a file.
 */
package com.galdatix.jira.git.action.diff;

import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.galdatix.jira.git.comments.CommentData;

import java.util.Collection;

public interface DiffCommitsSupport {
    String getPrevCommitId();
    String getCurrentCommitId();

    boolean isGitViewerEnabled();

    boolean isSourcesDiffViewEnabled();

    boolean getAllowComments();

    Collection<SourceFile> getFiles() throws Exception;

    Collection<CommentData> getConversation(final SourceFile file, final CodeLine codeLine, final String commitId);
}
