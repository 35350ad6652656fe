/*
 * Per-repository view data that extends the shared RepoData bean with a link renderer and with
 * flags for hosting and for the sources diff view. The numeric id is stored in the base class as a
 * string and parsed back by getRepoIdInt. The renderer object is hidden from Jackson
 * serialization, while its name is exposed through getLinkRendererName.
 */
package com.galdatix.jira.git.issuetabpanels.changes;

import com.alnodex.common.bean.RepoData;
import com.galdatix.jira.git.weblinks.linkrenderer.GitLinkRenderer;
import com.galdatix.jira.git.weblinks.linkrenderer.NullLinkRenderer;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class RepositoryData extends RepoData {

    private final GitLinkRenderer linkRenderer;
    private final boolean isHosted;
    private final boolean isSourcesDiffViewEnabled;

    public RepositoryData(int repoId, String displayName, boolean isHosted, boolean isIndexing, boolean isDiffEnabled, boolean isGitViewerEnabled,
                          boolean isSourcesDiffViewEnabled,
                          GitLinkRenderer linkRenderer, Date lastIndexedDate, String masterBranch, String origin) {
        // The int id is converted to its decimal string, so 42 becomes "42", and getRepoIdInt
        // reverses this conversion.
        super(Integer.toString(repoId), displayName, isIndexing, isDiffEnabled, isGitViewerEnabled, lastIndexedDate, masterBranch, origin);
        this.linkRenderer = linkRenderer;
        this.isHosted = isHosted;
        this.isSourcesDiffViewEnabled = isSourcesDiffViewEnabled;
    }

    public int getRepoIdInt() {
        return Integer.valueOf(getRepoId());
    }

    @JsonIgnore
    public GitLinkRenderer getLinkRenderer() {
        return linkRenderer;
    }

    public String getLinkRendererName() {
        // A null renderer yields a null name rather than a NullPointerException.
        return linkRenderer == null ? null : linkRenderer.getName();
    }

    public boolean hasLinkRenderer() {
        // This returns true for any renderer other than a NullLinkRenderer, and also for a null
        // field, because instanceof is false for null.
        return !(linkRenderer instanceof NullLinkRenderer);
    }

    public boolean isHosted() {
        return isHosted;
    }

    public boolean isSourcesDiffViewEnabled() {
        return isSourcesDiffViewEnabled;
    }

}
