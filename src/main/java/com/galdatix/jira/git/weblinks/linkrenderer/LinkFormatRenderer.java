/*
 * Turns a ViewLinkFormat into concrete links. Each public method picks a template (changeset, the
 * file template for the change type, view, merge request or branch). fill then puts in the
 * commit's values, and branchOf chooses the branch when the caller gives none. Merge request and
 * branch links replace only their own placeholder, and null input gives null.
 */
package com.galdatix.jira.git.weblinks.linkrenderer;

import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;

/**
 * Makes the links to a repository's own web viewer from its ViewLinkFormat. The templates may
 * hold these placeholders:
 * <ul>
 * <li>${rev}: the commit id</li>
 * <li>${parent}: the commit's first parent id (empty for a root commit)</li>
 * <li>${path}: the file path (the old path of a deleted file, the source path for ${copysrc} links)</li>
 * <li>${branch}: the branch (the commit's first branch, else the repository's main branch)</li>
 * <li>${num}: the position of the file in the commit's file list</li>
 * <li>${mergerequest}: the merge (pull) request id</li>
 * </ul>
 * A link whose template is empty is null.
 */
public class LinkFormatRenderer implements GitLinkRenderer {

    public static final String REV = "${rev}";
    public static final String PARENT = "${parent}";
    public static final String PATH = "${path}";
    public static final String BRANCH = "${branch}";
    public static final String NUM = "${num}";
    public static final String MERGE_REQUEST = "${mergerequest}";

    private final String mainBranch;
    private final ViewLinkFormat format;

    public LinkFormatRenderer(String mainBranch, ViewLinkFormat format) {
        // A null or empty main branch falls back to "master", so ${branch} has a value even for a
        // commit with no branch.
        this.mainBranch = StringUtils.isEmpty(mainBranch) ? "master" : mainBranch;
        this.format = format;
    }

    @Override
    public String getType() {
        return format.getType();
    }

    @Override
    public String getName() {
        return format.getName();
    }

    @Override
    public boolean hasChangePathFormat(DiffEntry change) {
        // True exactly when getChangePathLinkHtml would find a non-empty template for this change
        // type.
        return StringUtils.isNotEmpty(getChangePathFormat(change));
    }

    @Override
    public String getRevisionLinkHtml(LinkRendererCommit revision, String branch) {
        if (revision == null) {
            return null;
        }
        // An explicit branch wins, and an empty or null one falls back to branchOf; ${path} and
        // ${num} become empty.
        return fill(format.getChangesetFormat(), revision, null, StringUtils.isEmpty(branch) ? branchOf(revision) : branch, null);
    }

    @Override
    public String getChangePathLinkHtml(LinkRendererCommit revision, DiffEntry change, Integer number) {
        if (revision == null || change == null) {
            return null;
        }
        // A deleted file has no new path, so its old path is used; renames and copies use the new
        // path.
        String path = change.getChangeType() == DiffEntry.ChangeType.DELETE ? change.getOldPath() : change.getNewPath();
        return fill(getChangePathFormat(change), revision, path, branchOf(revision), number);
    }

    @Override
    public String getCopySrcLinkHtml(LinkRendererCommit revision, DiffEntry file) {
        if (revision == null || file == null) {
            return null;
        }
        // Fills the view template with the old path, which points at the file a copy or rename
        // came from.
        return fill(format.getViewFormat(), revision, file.getOldPath(), branchOf(revision), null);
    }

    @Override
    public String getMergeRequestLinkHtml(String mergeRequest) {
        if (StringUtils.isEmpty(format.getMergeRequestFormat()) || mergeRequest == null) {
            return null;
        }
        // Any other placeholder in this template is left as literal text.
        return StringUtils.replace(format.getMergeRequestFormat(), MERGE_REQUEST, mergeRequest);
    }

    @Override
    public String getBranchLinkHtml(String branch) {
        if (StringUtils.isEmpty(format.getBranchLinkFormat()) || branch == null) {
            return null;
        }
        return StringUtils.replace(format.getBranchLinkFormat(), BRANCH, branch);
    }

    /**
     * The template for a changed file: added, deleted, or modified (also for renames and copies).
     */
    private String getChangePathFormat(DiffEntry change) {
        if (change == null) {
            return null;
        }
        switch (change.getChangeType()) {
            case ADD:
                return format.getFileAddedFormat();
            case DELETE:
                return format.getFileDeletedFormat();
            default:
                return format.getFileModifiedFormat();
        }
    }

    private String branchOf(LinkRendererCommit revision) {
        // Takes the first branch with a non-empty name and skips null entries; when there is none,
        // the main branch is used.
        if (revision.getBranches() != null) {
            for (RevisionData.BranchData branch : revision.getBranches()) {
                if (branch != null && StringUtils.isNotEmpty(branch.getName())) {
                    return branch.getName();
                }
            }
        }
        return mainBranch;
    }

    /**
     * Each replacement is literal and covers every occurrence of its token.
     */
    private String fill(String template, LinkRendererCommit revision, String path, String branch, Integer number) {
        if (StringUtils.isEmpty(template)) {
            return null;
        }
        List<String> parents = revision.getParents();
        // For a merge commit, every parent after the first is ignored.
        String parent = parents != null && !parents.isEmpty() ? parents.get(0) : "";
        // Example: the template "c/${rev}?from=${parent}&n=${num}" with commit "abc", parents [p1,
        // p2] and number 4 gives "c/abc?from=p1&n=4".
        String res = StringUtils.replace(template, REV, StringUtils.defaultString(revision.getCommitId()));
        res = StringUtils.replace(res, PARENT, parent);
        res = StringUtils.replace(res, PATH, StringUtils.defaultString(path));
        res = StringUtils.replace(res, BRANCH, StringUtils.defaultString(branch));
        // Null values become empty text, so no placeholder is left in the link; a null number
        // gives an empty ${num}.
        res = StringUtils.replace(res, NUM, number == null ? "" : number.toString());
        return res;
    }
}
