/*
 * Exposes setters for the protected fields of JGit's DiffEntry, so DiffUtils.getDiffEntryList can
 * fill in an entry field by field for merge commits, where paths, ids, modes and change type come
 * from its own multi-tree walk instead of DiffEntry.scan.
 */
package com.alnodex.common.git.diff;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.FileMode;

public class MergeDiffEntry extends DiffEntry {

    public void setNewId(final AbbreviatedObjectId newId) {
        this.newId = newId;
    }

    public void setOldId(final AbbreviatedObjectId oldId) {
        this.oldId = oldId;
    }

    public void setOldMode(final FileMode oldMode) {
        this.oldMode = oldMode;
    }

    public void setOldPath(final String oldPath) {
        this.oldPath = oldPath;
    }

    public void setNewMode(final FileMode newMode) {
        this.newMode = newMode;
    }

    public void setNewPath(final String newPath) {
        this.newPath = newPath;
    }

    public void setChangeType(final ChangeType changeType) {
        this.changeType = changeType;
    }
}
