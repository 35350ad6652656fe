/*
 * Describes one entry of a repository tree: its fixed path, a directory flag and a last commit set
 * by the caller. Instances sort by the path string alone, so directories and files are mixed in
 * plain lexicographic order.
 */
package com.galdatix.jira.git.revisions;

import org.eclipse.jgit.revwalk.RevCommit;

public class TreeItemInfo implements Comparable<TreeItemInfo> {

    private final String path;
    private boolean isDirectory;
    private RevCommit lastCommit;

    public TreeItemInfo(String path) {
        this.path = path;
    }

    public RevCommit getLastCommit() {
        return lastCommit;
    }

    public void setLastCommit(RevCommit lastCommit) {
        this.lastCommit = lastCommit;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    @Override
    public final int compareTo(TreeItemInfo s) {
        return path.compareTo(s.path);
    }
}
