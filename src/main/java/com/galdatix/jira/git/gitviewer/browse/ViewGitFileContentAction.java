/*
 * Shows a single file at a revision by reusing the diff page. getFiles presents the file as a
 * one-file diff whose lines are all unchanged context, numbered from 1. The overrides switch off
 * comments and supply an empty conversation map. The result is cached in files after the first
 * successful call, and a null line list yields a file marked binary with no diffs.
 */
package com.galdatix.jira.git.gitviewer.browse;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.diff.DiffAction;
import com.galdatix.jira.git.comments.ConversationsMap;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.UrlManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewGitFileContentAction extends DiffAction {

    /**
     * Set only as a side effect of getFiles, so isBinary reports true only after getFiles has run
     * on a binary file.
     */
    private boolean isBinary = false;
    private List<SourceFile> files;

    public ViewGitFileContentAction(PluginLicenseManager licenseManager,
                                    MultipleGitRepositoryManager manager,
                                    GitPluginPermissionManager gitPluginPermissionManager,
                                    ReviewManager reviewManager,
                                    ChangesHelper changesHelper,
                                    GitJiraUsersUtil gitJiraUsersUtil,
                                    BuildProperties buildProperties,
                                    PluginAccessor pluginAccessor,
                                    GlobalSettingsManager globalSettingsManager,
                                    UrlManager urlManager) {
        super(licenseManager,
                manager,
                gitPluginPermissionManager,
                reviewManager,
                changesHelper,
                gitJiraUsersUtil,
                buildProperties,
                pluginAccessor,
                globalSettingsManager,
                urlManager);
    }

    @Override
    public List<SourceFile> getFiles() throws Exception {
        // The cache means the repository is read at most once per action instance after a
        // successful call.
        if (files != null) {
            return files;
        }
        MultipleGitRepositoryManager multipleRepoManager = getMultipleRepoManager();
        // getRepoId is a string, and Integer.parseInt throws NumberFormatException if it is not
        // numeric.
        SingleGitManager repository = (SingleGitManager)
                multipleRepoManager.getGitManager(Integer.parseInt(getRepoId()));
        SourceFile file = new SourceFile();
        file.setNewName(getPath());
        List<String> lines = repository.getFileContent(getPath(), getRevision());
        // A null line list is treated as binary content: the file is returned with the binary flag
        // set and no diffs.
        if (lines == null) {
            isBinary = true;
            file.setBinary(true);
            return files = Collections.singletonList(file);
        }
        CodeDiff diff = new CodeDiff();
        List<SoftReference<CodeLine>> codeLines = new ArrayList<SoftReference<CodeLine>>(lines.size());
        for (String line : lines) {
            CodeLine codeLine = new CodeLine();
            codeLines.add(new SoftReference<CodeLine>(codeLine));
            codeLine.setCode(line);
            // The number is taken after the add, so the first line gets 1 and the last gets
            // lines.size(). Marking each line CONTEXT presents it as unchanged.
            codeLine.setLineNo((long) codeLines.size());
            codeLine.setType(CodeLine.CodeLineType.CONTEXT);
        }
        diff.setLines(codeLines);
        // The a-side range spans the whole file. A three-line file gives start 1 and end 3, and an
        // empty file gives start 1 and end 0.
        diff.setaStartLine(1);
        diff.setaEndLine(lines.size());
        file.setDiffs(Collections.singletonList(diff));

        return files = Collections.singletonList(file);
    }

    public boolean isBinary() {
        return isBinary;
    }

    public boolean hasLineNewNumbersColumn() {
        return true;
    }

    @Override
    public boolean getAllowComments() {
        // Comments are off for plain file views. buildConversationMap likewise returns an empty
        // map, so no review conversations are attached.
        return false;
    }

    @Override
    protected ConversationsMap buildConversationMap() throws Exception {
        return new ConversationsMap.BuilderEmpty().build();
    }
}
