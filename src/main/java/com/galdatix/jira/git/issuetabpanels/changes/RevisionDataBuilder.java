/*
 * Assembles a RevisionData from a JGit commit plus values gathered from the repository manager,
 * the code-review and smart-commit stores, and the URL manager. Callers first set the repository
 * with setRepositoryData and the commit with setCommitInfo; setMaxFilesNumber is optional. Then
 * they call build(). build() sums line counts over every file, truncates the file list, and
 * attaches browse links to the branch names. When the repository has a link renderer, it also
 * loads the commit's diff entries and renders one external link per listed file. The setters
 * overwrite state, so one builder can be reused for several commits.
 */
package com.galdatix.jira.git.issuetabpanels.changes;

import com.alnodex.common.bean.AuthorInfo;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SimpleLineCounts;
import com.google.common.base.Throwables;
import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.dao.SmartCommitsDao;
import com.galdatix.jira.git.ao.model.SCRegistration;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionData.BranchData;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;
import com.galdatix.jira.git.revisions.NoteInfo;
import com.galdatix.jira.git.smartcommits.SmartCommitsUtil;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.UrlManager;
import com.galdatix.jira.git.weblinks.linkrenderer.GitLinkRenderer;
import com.galdatix.jira.git.weblinks.linkrenderer.LinkRendererCommit;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.revwalk.RevCommit;

public class RevisionDataBuilder {

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final CodeReviewDao codeReviewDao;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final UrlManager urlManager;
    private final SmartCommitsDao smartCommitsDao;
    /**
     * Inputs set by the setters and read by build(). maxFilesNumber stays null until
     * setMaxFilesNumber is called, and null means no truncation.
     */
    private RepositoryData repositoryData;
    private RevCommit logEntry;
    private Collection<String> branches;
    private List<FileInfo> files;
    private Collection<NoteInfo> notes;
    private Integer maxFilesNumber;
    
    public RevisionDataBuilder(MultipleGitRepositoryManager multipleGitRepositoryManager, CodeReviewDao codeReviewDao, GitJiraUsersUtil gitJiraUsersUtil,
                               UrlManager urlManager, SmartCommitsDao smartCommitsDao) {
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.codeReviewDao = codeReviewDao;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.urlManager = urlManager;
        this.smartCommitsDao = smartCommitsDao;
    }
    
    public void setRepositoryData(RepositoryData repositoryData) {
        this.repositoryData = repositoryData;
    }
    
    public void setCommitInfo(RevCommit logEntry, Collection<String> branches, List<FileInfo> files, Collection<NoteInfo> notes) {
        this.logEntry = logEntry;
        this.branches = branches;
        this.files = files;
        this.notes = notes;
    }

    public void setMaxFilesNumber(int maxFilesNumber) {
        this.maxFilesNumber = maxFilesNumber;
    }

    public RevisionData build() {
        // Git stores commit time in seconds. Multiplying by a long avoids int overflow:
        // 1,700,000,000 × 1000 exceeds the int range.
        Date timePerformed = new Date(logEntry.getCommitTime() * 1000L);
        String commitId = logEntry.getId().name();
        String commitFullMessage = logEntry.getFullMessage();
        AuthorInfo authorInfo = gitJiraUsersUtil.getAuthorDataByRevision(logEntry);
        
        // Only the number of review comments is kept, not the comments themselves.
        int commentsCount = codeReviewDao.listCommentsByCommitId(commitId).size();

        // Summed over the full file list before truncation, so RevisionData can derive the hidden
        // files' line counts.
        HasLineCounts linesTotals = calculateLinesTotals(files);

        SingleGitManager repository = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repositoryData.getRepoIdInt());
        SCRegistration smartCommit = smartCommitsDao.getSmartCommit(commitId, logEntry.getCommitTime());

        final Map<String, DiffEntry> diffMap = buildDiffMap();
        // Truncation must come after the totals. The truncated list decides both the external
        // links and the hidden-file count.
        final List<FileInfo> truncatedFiles = truncateFiles(files, maxFilesNumber);
        final List<BranchData> branchesWithUrl = buildBranchInfo(branches);
        final List<String> externalFilesUrls = buildExternalFilesUrls(branchesWithUrl, truncatedFiles, diffMap);

        return new RevisionData(repositoryData,
                commitId,
                branchesWithUrl,
                truncatedFiles,
                externalFilesUrls,
                timePerformed,
                authorInfo,
                commitFullMessage,
                notes,
                diffMap,
                getParents(),
                commentsCount,
                linesTotals,
                files.size() - truncatedFiles.size(),
                SmartCommitsUtil.getSmartCommitResultForView(repository, smartCommit));
    }


    /**
     * Returns a new list of parent IDs in hex form; a root commit gives an empty list.
     */
    public List<String> getParents() {
        List<String> parents = new ArrayList<String>(logEntry.getParentCount());
        for (RevCommit parent : logEntry.getParents()) {
            parents.add(parent.getId().name());
        }
        return parents;
    }


    private List<String> buildExternalFilesUrls(final Collection<BranchData> branchesWithUrl, List<FileInfo> files, final Map<String, DiffEntry> diffMap) {
        if (!repositoryData.hasLinkRenderer()) {
            return Collections.emptyList();
        }

        // Lightweight commit view for the link renderer, which needs a commit before the
        // RevisionData exists. Its parents are captured once when the view is created.
        final LinkRendererCommit linkRendererCommit = new LinkRendererCommit() {
            private final List<String> parents = RevisionDataBuilder.this.getParents();
            private final Collection<BranchData> branches = branchesWithUrl;
            
            @Override
            public String getCommitId() {
                return logEntry.name();
            }
            @Override
            public List<String> getParents() {
                return parents;
            }
            @Override
            public Collection<BranchData> getBranches() {
                return branches;
            }
        };
        
        final GitLinkRenderer linkRenderer = repositoryData.getLinkRenderer();
        List<String> filesUrls = new ArrayList<String>(files.size());
        // The link for each file gets its index within the truncated list.
        int position = 0;
        for (FileInfo file : files) {
            // When a file's path has no diff entry, null is passed to the renderer.
            DiffEntry diffEntry = diffMap.get(file.getPath());
            filesUrls.add(linkRenderer.getChangePathLinkHtml(linkRendererCommit, diffEntry, Integer.valueOf(position)));
            position++;
        }
        return filesUrls;
    }


    private List<FileInfo> truncateFiles(List<FileInfo> files, Integer maxFilesNumber) {
        // Leaves the list unchanged when there is no limit, when the limit is not below the file
        // count, or when the limit is zero or negative.
        if (null == maxFilesNumber || maxFilesNumber >= files.size() || maxFilesNumber - 1 < 0) {
            return files;
        }
        // Keeps maxFilesNumber - 1 files, so a limit of 5 on 10 files keeps 4. subList returns a
        // view backed by the original list.
        return  files.subList(0, Math.min(files.size(), maxFilesNumber - 1));
    }

    
    /**
     * Returns null rather than an empty map when the repository has no link renderer. Entries with
     * the same path overwrite earlier ones.
     */
    private Map<String, DiffEntry> buildDiffMap() {
        if (!repositoryData.hasLinkRenderer()) {
            return null;
        }
        Map<String, DiffEntry> diffs = new HashMap<String, DiffEntry>();
        SingleGitManager gitManager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repositoryData.getRepoIdInt());
        for (DiffEntry entry : gitManager.getFileDiffs(logEntry.name())) {
            diffs.put(DiffUtils.getPath(entry), entry);
        }
        return diffs;
    }

    
    private HasLineCounts calculateLinesTotals(Collection<FileInfo> logEntryCommitPaths) {
        long added = 0;
        long changed = 0;
        long deleted = 0;

        for (FileInfo path : logEntryCommitPaths) {
            added += path.getLinesAdded();
            changed += path.getLinesChanged();
            deleted += path.getLinesDeleted();
        }

        HasLineCounts linesTotals = new SimpleLineCounts();
        linesTotals.setLinesAdded(added);
        linesTotals.setLinesChanged(changed);
        linesTotals.setLinesDeleted(deleted);

        return linesTotals;
    }
    
    /**
     * Produces links of the form <viewer>?branchName=<encoded name>&repoId=<id>, in the same order
     * as the branch collection.
     */
    private List<BranchData> buildBranchInfo(Collection<String> branches) {
        List<BranchData> res = new ArrayList<RevisionData.BranchData>();
        for (String branch : branches) {
            String branchUrl = urlManager.getGitViewerBrowseLink() +
                "?branchName=" + encodeQueryParam(branch) + 
                "&repoId=" + repositoryData.getRepoId();
            res.add(new BranchData(branch, branchUrl));
        }
        return res;
    }
    
    /**
     * Trims the value and turns null into an empty string before encoding. Spaces become '+' and a
     * slash becomes %2F, so "feature/x y" becomes "feature%2Fx+y". An unsupported charset is
     * rethrown as an unchecked exception.
     */
    private String encodeQueryParam(String value) {
        try {
            return URLEncoder.encode(StringUtils.stripToEmpty(value), RevisionData.URI_ENCODING_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw Throwables.propagate(e);
        }
    }
    
}
