/*
 * Implements GitLinkRenderer for a repository with no link format. Every HTML link method and
 * getName return null, and hasChangePathFormat answers false, so callers get no link for a
 * revision, path, branch, merge request or copy source.
 */
package com.galdatix.jira.git.weblinks.linkrenderer;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * Renderer of a repository without link formats: it makes no links, every link is null.
 */
public class NullLinkRenderer implements GitLinkRenderer {

    /**
     * Returned by getType. Because it is a public constant, other code can compare a renderer's
     * type with it without holding an instance.
     */
    public static final String TYPE = "none";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean hasChangePathFormat(DiffEntry change) {
        return false;
    }

    @Override
    public String getRevisionLinkHtml(LinkRendererCommit revision, String branch) {
        return null;
    }

    @Override
    public String getChangePathLinkHtml(LinkRendererCommit revision, DiffEntry change, Integer number) {
        return null;
    }

    @Override
    public String getMergeRequestLinkHtml(String mergeRequest) {
        return null;
    }

    @Override
    public String getBranchLinkHtml(String branch) {
        return null;
    }

    @Override
    public String getCopySrcLinkHtml(LinkRendererCommit revision, DiffEntry file) {
        return null;
    }

    @Override
    public String getName() {
        // The name is null too, so anything that shows a renderer's name has to cope with null
        // here.
        return null;
    }
}
