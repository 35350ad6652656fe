package com.galdatix.jira.git.ao.model;

import com.galdatix.jira.git.GProperties;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * Active Objects entity for a Git repository, combining the AO entity with
 * the repository properties.
 */
@Preload
public interface GitRepository 
    extends Entity, GProperties
{
    /**
     * Nullable Integer; a NullGitRepository returns null here, so callers must check for null
     * before unboxing.
     */
    public Integer getOnFlySshKeyId();
    public void setOnFlySshKeyId(Integer sshkey_id);

    /**
     * @deprecated Use getTrackedFolderId
     */
    @Deprecated
    public Boolean isTrackedFolder();
    /**
     * @deprecated Use setTrackedFolderId
     */
    @Deprecated
    public void setTrackedFolder(Boolean trackedFolder);
}
