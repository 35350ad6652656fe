/*
 * Serves an expanded view of a single file's diff at one commit. doExecute requires the path
 * parameter before handing control to the parent action. getFiles then wraps the one SourceFile
 * built by getFile, which takes the file's plain diff and passes it, with the expander line number
 * and diff index set from the request, to GaldatixDiffUtils for expansion against the repository's
 * git manager.
 */
package com.galdatix.jira.git.action.diff;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.diff.GaldatixDiffUtils;
import com.galdatix.jira.git.exception.params.MissingRequiredParameterException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.UrlManager;

import java.util.Collections;
import java.util.List;

public class DiffExpanderAction extends DiffAction implements DiffCommitsSupport{
    private int expanderLineNumber = 1;
    private int diffNumber = 0;

    private static enum Direction {
        UP,DOWN;
    }

    public DiffExpanderAction(ReviewManager reviewManager, ChangesHelper changesHelper, GitJiraUsersUtil gitJiraUsersUtil,
			PluginLicenseManager licenseManager, MultipleGitRepositoryManager manager, GitPluginPermissionManager gitPluginPermissionManager, BuildProperties buildProperties, PluginAccessor pluginAccessor, GlobalSettingsManager globalSettingsManager, UrlManager urlManager) {
        super(licenseManager, manager, gitPluginPermissionManager,reviewManager, changesHelper, gitJiraUsersUtil, buildProperties, pluginAccessor, globalSettingsManager, urlManager);
    }

    /**
     * The path check runs before super.doExecute, so a request without a path fails here with a
     * MissingRequiredParameterException naming "path" instead of reaching the diff code.
     */
    public String doExecute() throws Exception{
        String paramFile = getPath();
        if (paramFile == null) {
            throw new MissingRequiredParameterException("path");
        }
        return super.doExecute();
    }

    /**
     * This is a one-element list because the expander works on one file at a time; each call
     * rebuilds that file through getFile.
     */
    @Override
    public List<SourceFile> getFiles() throws Exception {
        return Collections.singletonList(getFile());
    }

    public SourceFile getFile() throws Exception {
        // Only the first SourceFile of the diff is used, so an empty diff list makes get(0) throw
        // IndexOutOfBoundsException.
        List<SourceFile> realFileDiff = getDiffsForFile().getDiff();
        SourceFile file = realFileDiff.get(0);
        return GaldatixDiffUtils.getExpandedDiffsForFile((SingleGitManager) getMultipleRepoManager().getGitManager(Integer.parseInt(getRepoId())), getCurrentCommitId(), file, expanderLineNumber, diffNumber);

    }

    /**
     * Returns the file's first CodeDiff and, like get(0) elsewhere, throws if the file has no
     * diffs.
     */
    public CodeDiff getDiff(SourceFile file) {
        return file.getDiffs().get(0);
    }

    public int getExpanderLineNumber() {
        return expanderLineNumber;
    }

    public void setExpanderLineNumber(int expanderLineNumber) {
        this.expanderLineNumber = expanderLineNumber;
    }

    public int getDiffNumber() {
        return diffNumber;
    }

    public void setDiffNumber(int diffNumber) {
        this.diffNumber = diffNumber;
    }

}
