/*
 * Mutable bean for one file in a diff. Its binary answer combines the file's own flag with its
 * hunks, and getPath picks the name that a deleted file still has.
 */
package com.alnodex.common.git.diff.bean;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * One file of a diff: its names, blob ids, change type and hunks. The path is the new name, or
 * the old one for a deleted file.
 */
public class SourceFile {

    private DiffEntry.ChangeType changeType;
    private String newName;
    private String oldName;
    private String blobId;
    private String parentBlobId;
    private boolean binary;
    /**
     * Starts as an empty list so hunks can be added at once; setDiffs may still store null, which
     * isBinary and DiffResult both tolerate.
     */
    private List<CodeDiff> diffs = new ArrayList<>();

    public DiffEntry.ChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(DiffEntry.ChangeType changeType) {
        this.changeType = changeType;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    /**
     * The new name; for a deleted file (no new side) the old name.
     */
    public String getPath() {
        // The old name is used for a DELETE, a missing new name or JGit's "/dev/null" placeholder,
        // e.g. deleting a.txt gives "a.txt". If the old name is null too, newName is returned as
        // it is.
        if (changeType == DiffEntry.ChangeType.DELETE || newName == null || DiffEntry.DEV_NULL.equals(newName)) {
            return oldName != null ? oldName : newName;
        }
        return newName;
    }

    public String getBlobId() {
        return blobId;
    }

    public void setBlobId(String blobId) {
        this.blobId = blobId;
    }

    public String getParentBlobId() {
        return parentBlobId;
    }

    public void setParentBlobId(String parentBlobId) {
        this.parentBlobId = parentBlobId;
    }

    /**
     * Set by hand, or known from a hunk that stands for a binary file.
     */
    public boolean isBinary() {
        // The file's own flag decides at once; otherwise the first binary hunk found decides.
        if (binary) {
            return true;
        }
        if (diffs != null) {
            for (CodeDiff codeDiff : diffs) {
                if (codeDiff.isBinary()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    public List<CodeDiff> getDiffs() {
        return diffs;
    }

    public void setDiffs(List<CodeDiff> diffs) {
        this.diffs = diffs;
    }

    /**
     * RENAME and COPY entries answer false to all three checks.
     */
    public boolean isAdded() {
        return changeType == DiffEntry.ChangeType.ADD;
    }

    public boolean isDeleted() {
        return changeType == DiffEntry.ChangeType.DELETE;
    }

    public boolean isModified() {
        return changeType == DiffEntry.ChangeType.MODIFY;
    }
}
