/*
 * A mutable JavaBean implementing GProperties, with one private field and one plain getter and
 * setter pair for each setting. No method validates, copies or fills in a default, so whatever is
 * set is exactly what is read back, nulls included. Wrapper types such as Integer and Boolean are
 * used instead of primitives so that flags and numbers can also be absent. Nothing is
 * synchronized, so an instance changed by one thread and read by another needs locking outside
 * this class.
 */
package com.galdatix.jira.git;

import com.galdatix.jira.git.integration.IntegrationType;

import java.util.Date;

/**
 * Plain holder of a repository's settings, each field null until set (null means "not set", see
 * GProperties). Used to carry settings between the stored entity, CSV export and migrations.
 */
public class GitProperties implements GProperties {

    /**
     * Holds whatever id was set; a new instance leaves it null until setId is called.
     */
    private Integer id;
    private String root;
    private String origin;
    /**
     * Only the number identifying an SSH key is kept here, not the key itself.
     */
    private Integer sshKeyId;
    private String displayName;
    private String repositoryKey;
    /**
     * Flags are Boolean, not boolean, so each has three states: true, false, and null for not set.
     * A caller that unboxes one must first check for null or it gets a NullPointerException.
     */
    private Boolean enableFetches;
    private Boolean sendCommitEmails;
    /**
     * No range is enforced: zero or a negative number is stored and returned as given.
     */
    private Integer maxMinsToCommitEmail;
    private Boolean revisionIndexing;
    /**
     * A plain Integer with no bounds check, null when not set.
     */
    private Integer revisionCacheSize;
    /**
     * This and the format fields below have deprecated accessors, but they are still stored and
     * returned unchanged like every other field.
     */
    private String webLinkType;
    private String username;
    /**
     * Credentials are held as plain Strings and returned exactly as they were set.
     */
    private String password;
    private String pat;
    private String changesetFormat;
    private String fileAddedFormat;
    private String viewFormat;
    private String fileModifiedFormat;
    private String fileDeletedFormat;
    private String mergeRequestFormat;
    private String branchLinkFormat;
    /**
     * Null here means no main branch is set; this class applies no default, while
     * GitManager.getNonEmptyMainBranch supplies one.
     */
    private String mainBranch;
    private Boolean disabled;
    private Boolean hosted;
    private Boolean smartCommitsEnabled;
    private Boolean gitViewerEnabled;
    private Boolean sourcesDiffViewEnabled;
    private Boolean global;
    /**
     * A mutable Date kept by reference: the setter stores the caller's object and the getter
     * returns that same object, so changing it afterwards changes this setting.
     */
    private Date initDate;
    private Boolean commitsValidationRequired;
    /**
     * Kept as the raw String that was set; this class does not parse or check it.
     */
    private String tagsFilter;
    private Boolean requireUserPat;
    /**
     * GitManager.TOP_FILTER treats a manager whose tracked folder id is null as top level, so
     * leaving this null places a repository at the top.
     */
    private Integer trackedFolderId;
    /**
     * An enum reference that is null when no integration type is set.
     */
    private IntegrationType integrationType;
    private Boolean disableSslVerification;
    /**
     * Passed through as one raw String; nothing here splits, encodes or validates it.
     */
    private String gitLabScanQueryParams;
    private String tfsCollection;
    private Boolean limitGitData;

    /**
     * Every field starts null, so a new instance stands for a set of settings with nothing set.
     */
    public GitProperties() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getRoot() {
        return root;
    }

    @Override
    public void setRoot(String root) {
        this.root = root;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @Override
    public Integer getSshKeyId() {
        return sshKeyId;
    }

    @Override
    public void setSshKeyId(Integer sshKeyId) {
        this.sshKeyId = sshKeyId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getRepositoryKey() {
        return repositoryKey;
    }

    @Override
    public void setRepositoryKey(String repositoryKey) {
        this.repositoryKey = repositoryKey;
    }

    @Override
    public Boolean getEnableFetches() {
        return enableFetches;
    }

    @Override
    public void setEnableFetches(Boolean enableFetches) {
        this.enableFetches = enableFetches;
    }

    @Override
    public Boolean getSendCommitEmails() {
        return sendCommitEmails;
    }

    @Override
    public void setSendCommitEmails(Boolean sendCommitEmails) {
        this.sendCommitEmails = sendCommitEmails;
    }

    @Override
    public Integer getMaxMinsToCommitEmail() {
        return maxMinsToCommitEmail;
    }

    @Override
    public void setMaxMinsToCommitEmail(Integer maxMinsToCommitEmail) {
        this.maxMinsToCommitEmail = maxMinsToCommitEmail;
    }

    @Override
    public Boolean getRevisionIndexing() {
        return revisionIndexing;
    }

    @Override
    public void setRevisionIndexing(Boolean revisionIndexing) {
        this.revisionIndexing = revisionIndexing;
    }

    @Override
    public Integer getRevisionCacheSize() {
        return revisionCacheSize;
    }

    @Override
    public void setRevisionCacheSize(Integer revisionCacheSize) {
        this.revisionCacheSize = revisionCacheSize;
    }

    @Override
    @Deprecated
    public String getWebLinkType() {
        return webLinkType;
    }

    @Override
    @Deprecated
    public void setWebLinkType(String webLinkType) {
        this.webLinkType = webLinkType;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getPat() {
        return pat;
    }

    @Override
    public void setPat(String pat) {
        this.pat = pat;
    }

    @Override
    @Deprecated
    public String getChangesetFormat() {
        return changesetFormat;
    }

    @Override
    @Deprecated
    public void setChangesetFormat(String changesetFormat) {
        this.changesetFormat = changesetFormat;
    }

    @Override
    @Deprecated
    public String getFileAddedFormat() {
        return fileAddedFormat;
    }

    @Override
    @Deprecated
    public void setFileAddedFormat(String fileAddedFormat) {
        this.fileAddedFormat = fileAddedFormat;
    }

    @Override
    @Deprecated
    public String getViewFormat() {
        return viewFormat;
    }

    @Override
    @Deprecated
    public void setViewFormat(String viewFormat) {
        this.viewFormat = viewFormat;
    }

    @Override
    @Deprecated
    public String getFileModifiedFormat() {
        return fileModifiedFormat;
    }

    @Override
    @Deprecated
    public void setFileModifiedFormat(String fileModifiedFormat) {
        this.fileModifiedFormat = fileModifiedFormat;
    }

    @Override
    @Deprecated
    public String getFileDeletedFormat() {
        return fileDeletedFormat;
    }

    @Override
    @Deprecated
    public void setFileDeletedFormat(String fileDeletedFormat) {
        this.fileDeletedFormat = fileDeletedFormat;
    }

    @Override
    @Deprecated
    public String getMergeRequestFormat() {
        return mergeRequestFormat;
    }

    @Override
    @Deprecated
    public void setMergeRequestFormat(String mergeRequestFormat) {
        this.mergeRequestFormat = mergeRequestFormat;
    }

    @Override
    @Deprecated
    public String getBranchLinkFormat() {
        return branchLinkFormat;
    }

    @Override
    @Deprecated
    public void setBranchLinkFormat(String branchLinkFormat) {
        this.branchLinkFormat = branchLinkFormat;
    }

    @Override
    public String getMainBranch() {
        return mainBranch;
    }

    @Override
    public void setMainBranch(String mainBranch) {
        this.mainBranch = mainBranch;
    }

    @Override
    public Boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public Boolean isHosted() {
        return hosted;
    }

    @Override
    public void setHosted(Boolean hosted) {
        this.hosted = hosted;
    }

    @Override
    public Boolean isSmartCommitsEnabled() {
        return smartCommitsEnabled;
    }

    @Override
    public void setSmartCommitsEnabled(Boolean smartCommitsEnabled) {
        this.smartCommitsEnabled = smartCommitsEnabled;
    }

    @Override
    public Boolean isGitViewerEnabled() {
        return gitViewerEnabled;
    }

    @Override
    public void setGitViewerEnabled(Boolean gitViewerEnabled) {
        this.gitViewerEnabled = gitViewerEnabled;
    }

    @Override
    public Boolean isSourcesDiffViewEnabled() {
        return sourcesDiffViewEnabled;
    }

    @Override
    public void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled) {
        this.sourcesDiffViewEnabled = sourcesDiffViewEnabled;
    }

    @Override
    public Boolean isGlobal() {
        return global;
    }

    @Override
    public void setGlobal(Boolean global) {
        this.global = global;
    }

    @Override
    public Date getInitDate() {
        return initDate;
    }

    @Override
    public void setInitDate(Date initDate) {
        this.initDate = initDate;
    }

    @Override
    public Boolean isCommitsValidationRequired() {
        return commitsValidationRequired;
    }

    @Override
    public void setCommitsValidationRequired(Boolean commitsValidationRequired) {
        this.commitsValidationRequired = commitsValidationRequired;
    }

    @Override
    public String getTagsFilter() {
        return tagsFilter;
    }

    @Override
    public void setTagsFilter(String tagsFilter) {
        this.tagsFilter = tagsFilter;
    }

    @Override
    public Boolean isRequireUserPat() {
        return requireUserPat;
    }

    @Override
    public void setRequireUserPat(Boolean requireUserPat) {
        this.requireUserPat = requireUserPat;
    }

    @Override
    public Integer getTrackedFolderId() {
        return trackedFolderId;
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId) {
        this.trackedFolderId = trackedFolderId;
    }

    @Override
    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    @Override
    public void setIntegrationType(IntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    @Override
    public Boolean isDisableSslVerification() {
        return disableSslVerification;
    }

    @Override
    public void setDisableSslVerification(Boolean disableSslVerification) {
        this.disableSslVerification = disableSslVerification;
    }

    @Override
    public String getGitLabScanQueryParams() {
        return gitLabScanQueryParams;
    }

    @Override
    public void setGitLabScanQueryParams(String gitLabScanQueryParams) {
        this.gitLabScanQueryParams = gitLabScanQueryParams;
    }

    @Override
    public String getTfsCollection() {
        return tfsCollection;
    }

    @Override
    public void setTfsCollection(String tfsCollection) {
        this.tfsCollection = tfsCollection;
    }

    @Override
    public Boolean isLimitGitData() {
        return limitGitData;
    }

    @Override
    public void setLimitGitData(Boolean limitGitData) {
        this.limitGitData = limitGitData;
    }

}
