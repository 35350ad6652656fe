/*
 * REST bean for a repository's settings, extending GitProperties with request- and view-only
 * fields. JAXB and Jackson build it through the no-arg constructor and ignore unknown properties
 * when reading a body. Server code builds it from a GitManager, copying one property per setter.
 * TRANSFORM_BY_CONSTRUCTOR applies that copy to lists of managers without credentials. The four
 * extra fields are never filled from the GitManager; whoever builds the bean sets them.
 */
package com.galdatix.jira.git.rest;

import com.google.common.base.Function;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitProperties;
import com.galdatix.jira.git.gitmanager.GitManager;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A repository's settings as the REST resources and views read and write them. Besides the
 * repository properties, a request may carry the ids of the projects to map the repository to and
 * ask for an initial commit.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Repository extends GitProperties {

    /**
     * Builds the view of a manager without its credentials.
     */
    public static final Function<GitManager, Repository> TRANSFORM_BY_CONSTRUCTOR = new Function<GitManager, Repository>() {
        // Always passes false, so username, password and pat stay unset in every view made by this
        // function.
        @Override
        public Repository apply(GitManager gitManager) {
            return new Repository(gitManager, false);
        }
    };

    /**
     * Null unless a request body or the caller sets it; the GitManager constructor never fills it.
     */
    private Long[] projectMappingIds;
    /**
     * A Boolean object, so a request that omits it leaves null, which differs from an explicit
     * false.
     */
    private Boolean createInitialCommit;
    private Date lastIndexedDate;
    private RepoStatus repoStatus;

    /**
     * Needed by JAXB and Jackson to build the bean before setting properties from a request body.
     */
    public Repository() {
    }

    /**
     * @param withCredentials whether the user name, password and access token are copied too
     */
    public Repository(GitManager gitManager, boolean withCredentials) {
        // Each property is copied explicitly: a property added to GitProperties and GitManager
        // needs its own line here, or views built this way never carry it.
        setId(gitManager.getId());
        setRoot(gitManager.getRoot());
        setOrigin(gitManager.getOrigin());
        setSshKeyId(gitManager.getSshKeyId());
        setDisplayName(gitManager.getDisplayName());
        setRepositoryKey(gitManager.getRepositoryKey());
        setEnableFetches(gitManager.getEnableFetches());
        setSendCommitEmails(gitManager.getSendCommitEmails());
        setMaxMinsToCommitEmail(gitManager.getMaxMinsToCommitEmail());
        setRevisionIndexing(gitManager.isRevisionIndexing());
        setRevisionCacheSize(gitManager.getRevisionCacheSize());
        setMainBranch(gitManager.getMainBranch());
        setDisabled(gitManager.isDisabled());
        setHosted(gitManager.isHosted());
        setSmartCommitsEnabled(gitManager.isSmartCommitsEnabled());
        setGitViewerEnabled(gitManager.isGitViewerEnabled());
        setSourcesDiffViewEnabled(gitManager.isSourcesDiffViewEnabled());
        setGlobal(gitManager.isGlobal());
        setInitDate(gitManager.getInitDate());
        setCommitsValidationRequired(gitManager.isCommitsValidationRequired());
        setTagsFilter(gitManager.getTagsFilter());
        setRequireUserPat(gitManager.isRequireUserPat());
        setTrackedFolderId(gitManager.getTrackedFolderId());
        setIntegrationType(gitManager.getIntegrationType());
        setDisableSslVerification(gitManager.isDisableSslVerification());
        setLimitGitData(gitManager.isLimitGitData());
        setGitLabScanQueryParams(gitManager.getGitLabScanQueryParams());
        setTfsCollection(gitManager.getTfsCollection());
        // The view link format is not copied with a plain setter but applied through
        // GProperties.Util.setLinkFormat.
        GProperties.Util.setLinkFormat(this, gitManager.getViewLinkFormat());
        // Credentials are copied only on request; otherwise this constructor never sets those
        // three properties.
        if (withCredentials) {
            setUsername(gitManager.getUsername());
            setPassword(gitManager.getPassword());
            setPat(gitManager.getPat());
        }
    }

    public Long[] getProjectMappingIds() {
        return projectMappingIds;
    }

    public void setProjectMappingIds(Long[] projectMappingIds) {
        this.projectMappingIds = projectMappingIds;
    }

    public Boolean getCreateInitialCommit() {
        return createInitialCommit;
    }

    public void setCreateInitialCommit(Boolean createInitialCommit) {
        this.createInitialCommit = createInitialCommit;
    }

    public Date getLastIndexedDate() {
        return lastIndexedDate;
    }

    public void setLastIndexedDate(Date lastIndexedDate) {
        this.lastIndexedDate = lastIndexedDate;
    }

    public RepoStatus getRepoStatus() {
        return repoStatus;
    }

    public void setRepoStatus(RepoStatus repoStatus) {
        this.repoStatus = repoStatus;
    }
}
