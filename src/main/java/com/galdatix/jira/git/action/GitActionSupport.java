/*
 * Adds multi-repository access to the base Git action and provides helpers for views that render
 * diffs. Repository lookups go through the injected MultipleGitRepositoryManager. A file's line
 * count comes from the repository that matches the id. Combined with the diff hunks of a
 * SourceFile, that count gives the number of unchanged lines hidden after each hunk.
 */
package com.galdatix.jira.git.action;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class GitActionSupport extends BaseGitActionSupport {

	protected MultipleGitRepositoryManager multipleRepoManager;

	private final static Logger logger = Logger.getLogger(GitActionSupport.class.getName());

	public GitActionSupport(PluginLicenseManager licenseManager, MultipleGitRepositoryManager manager,
			GitPluginPermissionManager gitPluginPermissionManager,
            BuildProperties buildProperties, PluginAccessor pluginAccessor) {
		super(licenseManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
		this.multipleRepoManager = manager;
	}
	
	protected MultipleGitRepositoryManager getMultipleRepoManager() {
		return multipleRepoManager;
	}

    public Collection<GitManager> getRepositories() {
        return getMultipleRepoManager().getGitManagerList();
    }

	public String encodeQueryParam(String value) throws UnsupportedEncodingException {
		// Leading and trailing whitespace is stripped and null becomes "" before encoding, so a
		// null parameter encodes to an empty string rather than failing.
		return URLEncoder.encode(StringUtils.stripToEmpty(value),"UTF8");
	}

    public int getFileLinesCount(Integer repoId, String currentCommitId, String path) {
        // The id must resolve to a SingleGitManager, because the cast relies on that concrete type
        // for getFileContent.
        SingleGitManager repository = (SingleGitManager) getMultipleRepoManager().getGitManager(repoId);
        try {
            List<String> lines = repository.getFileContent(path, currentCommitId);
            // -1 marks an unknown count, both when no content is returned and when reading fails
            // in the catch below.
            if (lines == null) {
              return -1;
            }
            return lines.size();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot obtain lines count for path:" + path, e);
        }
        return -1;
    }
    
    /**
     * Counts the unchanged lines that follow the hunk at diffNumber on the new (b) side, and
     * diffNumber must index an existing hunk.
     */
    public static int calculateLinesHidden(SourceFile file, int fileLinesCount, int diffNumber) {
      int hiddenLines;
      if (diffNumber == file.getDiffs().size() - 1 || file.getDiffs().size() <= 1) {
          hiddenLines = fileLinesCount - file.getDiffs().get(diffNumber).getbEndLine();
      } else {
          hiddenLines = file.getDiffs().get(diffNumber + 1).getbStartLine() - file.getDiffs().get(diffNumber).getbEndLine();
      }
      return hiddenLines;
    }
    
}
