/*
 * Holds one imported repository's settings as a mutable bean, keeping nearly every value in one
 * map keyed by GitPropertyKey keys, with the project id list and the delete value in their own
 * fields. Each setter puts its typed value under its key and the matching getter casts it back,
 * and since the setters are the only writers, a key only ever holds the type its setter accepts.
 * The flag and size getters share one fallback rule that reads getId, so their result depends on
 * whether setId has already run. The string form of the project mapping also sets the global flag.
 */
package com.galdatix.jira.git;

import com.galdatix.jira.git.integration.IntegrationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * @see GitPropertyKey
 */
public class ImportedGitProperties implements GProperties {
    /**
     * Splits incoming project id strings and joins outgoing ones, so both directions use the same
     * delimiter.
     */
    private static final String PROJECTS_MAPPING_SEPARATOR = ",";
    /**
     * Compared case-insensitively after all whitespace is removed, so " all " also selects every
     * project.
     */
    public static final String ALL_PROJECTS_SPECIAL_VALUE = "ALL";

    /**
     * A key put with a null value is treated differently from an absent key: the default-aware
     * getters return the GitPropertyKey default for the first and fall back to the stored value
     * for the second once an id is set.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Kept outside the map, so it has no GitPropertyKey key or default and is read and written
     * only through its own accessors.
     */
    private String delete;
    /**
     * Parsed project ids. It is null after a global or blank string mapping, and it lives outside
     * the map, so no default applies to it.
     */
    private Collection<Long> projectMapping;

    public String getDelete() {
        return delete;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getProjectMapping() {
        // Global wins over any stored id list and yields "ALL". Otherwise ids are comma-joined,
        // e.g. [10, 20] gives "10,20"; a null list gives null. A null global flag counts as not
        // global.
        return Boolean.TRUE.equals(isGlobal()) ? ALL_PROJECTS_SPECIAL_VALUE : StringUtils.join(projectMapping, PROJECTS_MAPPING_SEPARATOR);
    }

    /**
     * Parses the string form and sets the global flag to match. "ALL" in any case clears the ids
     * and sets global true. Null, empty or whitespace-only input clears the ids and stores global
     * as null. Any other input, e.g. "10,20", becomes [10, 20] with global false. A non-numeric
     * piece makes Long.parseLong throw NumberFormatException.
     */
    public void setProjectMapping(String projectMappingStr) {
        // Whitespace is stripped before both checks, so " 10 , 20 " is parsed as "10,20".
        projectMappingStr = StringUtils.deleteWhitespace(projectMappingStr);
        if (ALL_PROJECTS_SPECIAL_VALUE.equalsIgnoreCase(projectMappingStr)) {
            projectMapping = null;
            setGlobal(true);
        } else if (StringUtils.isBlank(projectMappingStr)) {
            projectMapping = null;
            // The key is stored with null rather than removed, so isGlobal counts it as set and
            // returns the GitPropertyKey default instead of null.
            setGlobal(null);
        } else {
            // StringUtils.split treats adjacent commas as one separator and drops empty pieces, so
            // "10,,20" still gives two ids.
            String[] stringIds = StringUtils.split(projectMappingStr, PROJECTS_MAPPING_SEPARATOR);
            projectMapping = new ArrayList<Long>(stringIds.length);
            for (String string : stringIds) {
                projectMapping.add(Long.parseLong(string));
            }
            setGlobal(false);
        }
    }

    /**
     * Stores the given collection as is and leaves the global flag alone, so a global repository
     * still reports "ALL" from getProjectMapping after this call.
     */
    public void setProjectMapping(Collection<Long> projectIds) {
        this.projectMapping = projectIds;
    }

    /**
     * Returns the raw list without checking the global flag, so it can be null even when
     * getProjectMapping returns "ALL".
     */
    public Collection<Long> getMappedProjectIds() {
        return projectMapping;
    }

    /**
     * Besides identifying the repository, a null id marks it as new. For a new repository the
     * default-aware getters return GitPropertyKey defaults for keys that were never set.
     */
    public Integer getId() {
        return (Integer) properties.get(GitPropertyKey.GIT_ID.getKey());
    }

    public String getRoot() {
        return (String) properties.get(GitPropertyKey.GIT_ROOT_KEY.getKey());
    }

    public String getOrigin() {
        return (String) properties.get(GitPropertyKey.GIT_ORIGIN_KEY.getKey());
    }

    public Integer getSshKeyId() {
        return (Integer) properties.get(GitPropertyKey.GIT_SSH_KEY_ID.getKey());
    }

    public String getDisplayName() {
        return (String) properties.get(GitPropertyKey.GIT_REPOSITORY_NAME.getKey());
    }

    public String getRepositoryKey() {
        return (String) properties.get(GitPropertyKey.GIT_REPOSITORY_KEY.getKey());
    }

    @Nullable
    public Boolean getEnableFetches() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_ENABLE_FETCHES.getKey());
        // Shared fallback rule: a stored non-null value wins. A null value becomes the key's
        // default when the key was put with null or when no id is set. Otherwise the stored value
        // is used. For example, a fresh object with nothing set yields the default, and so does
        // one where setEnableFetches(null) was called after setId.
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_ENABLE_FETCHES.getKey()) || null == getId())) ? GitPropertyKey.GIT_ENABLE_FETCHES.getDefaultBooleanValue() : value;
    }

    public Boolean getSendCommitEmails() {
        // Plain getters like this one apply no default and return null for a key that was never
        // set.
        return (Boolean) properties.get(GitPropertyKey.GIT_SEND_COMMIT_EMAILS.getKey());
    }

    public Integer getMaxMinsToCommitEmail() {
        return (Integer) properties.get(GitPropertyKey.GIT_MAX_MINS_TO_COMMIT_EMAIL.getKey());
    }

    @Nullable
    public Boolean getRevisionIndexing() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_REVISION_INDEXING_KEY.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_REVISION_INDEXING_KEY.getKey()) || null == getId())) ? GitPropertyKey.GIT_REVISION_INDEXING_KEY.getDefaultBooleanValue() : value;
    }

    @Nullable
    public Integer getRevisionCacheSize() {
        final Integer value = (Integer) properties.get(GitPropertyKey.GIT_REVISION_CACHE_SIZE_KEY.getKey());
        // Same fallback rule as getEnableFetches, but the fallback is the key's integer default.
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_REVISION_CACHE_SIZE_KEY.getKey()) || null == getId())) ? GitPropertyKey.GIT_REVISION_CACHE_SIZE_KEY.getDefaultIntValue() : value;
    }

    public String getWebLinkType() {
        return (String) properties.get(GitPropertyKey.GIT_LINKFORMAT_TYPE.getKey());
    }

    public String getUsername() {
        return (String) properties.get(GitPropertyKey.GIT_USERNAME.getKey());
    }

    public String getPassword() {
        return (String) properties.get(GitPropertyKey.GIT_PASSWORD.getKey());
    }

    public String getPat() {
        return (String) properties.get(GitPropertyKey.GIT_PAT.getKey());
    }

    public String getChangesetFormat() {
        return (String) properties.get(GitPropertyKey.GIT_LINKFORMAT_CHANGESET.getKey());
    }

    public String getFileAddedFormat() {
        return (String) properties.get(GitPropertyKey.GIT_LINKFORMAT_FILE_ADDED.getKey());
    }

    public String getViewFormat() {
        return (String) properties.get(GitPropertyKey.GIT_LINKFORMAT_PATH_KEY.getKey());
    }

    public String getFileModifiedFormat() {
        return (String) properties.get(GitPropertyKey.GIT_LINKFORMAT_FILE_MODIFIED.getKey());
    }

    public String getFileDeletedFormat() {
        return (String) properties.get(GitPropertyKey.GIT_LINKFORMAT_FILE_DELETED.getKey());
    }

    public String getMergeRequestFormat() {
        return (String) properties.get(GitPropertyKey.GIT_LINKFORMAT_MERGE_REQUEST.getKey());
    }

    public String getBranchLinkFormat() {
        return (String) properties.get(GitPropertyKey.GIT_LINKFORMAT_BRANCH.getKey());
    }

    public String getMainBranch() {
        return (String) properties.get(GitPropertyKey.GIT_MAIN_BRANCH.getKey());
    }

    public String getTagsFilter() {
        return (String) properties.get(GitPropertyKey.GIT_TAGS_FILTER.getKey());
    }

    /**
     * Applies the same default rule as the Nullable flag getters, although it carries no Nullable
     * annotation.
     */
    public Boolean isRequireUserPat() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_INTEGRATION_REQUIRE_USER_PAT.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_INTEGRATION_REQUIRE_USER_PAT.getKey()) || null == getId())) ? GitPropertyKey.GIT_INTEGRATION_REQUIRE_USER_PAT.getDefaultBooleanValue() : value;
    }

    @Nullable
    public Boolean isDisabled() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_REPOSITORY_DISABLED.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_REPOSITORY_DISABLED.getKey()) || null == getId())) ? GitPropertyKey.GIT_REPOSITORY_DISABLED.getDefaultBooleanValue() : value;
    }

    @Nullable
    public Boolean isSmartCommitsEnabled() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getKey()) || null == getId())) ? GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getDefaultBooleanValue() : value;
    }

    public void setId(Integer id) {
        // Setting or clearing the id changes, for every key that was never set, whether the
        // default-aware getters return defaults.
        properties.put(GitPropertyKey.GIT_ID.getKey(), id);
    }

    public void setRoot(String root) {
        properties.put(GitPropertyKey.GIT_ROOT_KEY.getKey(), root);
    }

    public void setOrigin(String origin) {
        // An empty origin is stored as null, so "" and null read back the same.
        if (StringUtils.isEmpty(origin))
            origin = null;
        properties.put(GitPropertyKey.GIT_ORIGIN_KEY.getKey(), origin);
    }

    public void setSshKeyId(Integer sshKeyId) {
        properties.put(GitPropertyKey.GIT_SSH_KEY_ID.getKey(), sshKeyId);
    }

    public void setDisplayName(String displayName) {
        properties.put(GitPropertyKey.GIT_REPOSITORY_NAME.getKey(), displayName);
    }

    public void setRepositoryKey(String repositoryKey) {
        properties.put(GitPropertyKey.GIT_REPOSITORY_KEY.getKey(), repositoryKey);
    }

    public void setEnableFetches(Boolean enableFetches) {
        properties.put(GitPropertyKey.GIT_ENABLE_FETCHES.getKey(), enableFetches);
    }

    public void setSendCommitEmails(Boolean sendCommitEmails) {
        properties.put(GitPropertyKey.GIT_SEND_COMMIT_EMAILS.getKey(), sendCommitEmails);
    }

    public void setMaxMinsToCommitEmail(Integer maxMinsToCommitEmail) {
        properties.put(GitPropertyKey.GIT_MAX_MINS_TO_COMMIT_EMAIL.getKey(), maxMinsToCommitEmail);
    }

    public void setRevisionIndexing(Boolean revisionIndexing) {
        properties.put(GitPropertyKey.GIT_REVISION_INDEXING_KEY.getKey(), revisionIndexing);
    }

    public void setRevisionCacheSize(Integer revisionCacheSize) {
        properties.put(GitPropertyKey.GIT_REVISION_CACHE_SIZE_KEY.getKey(), revisionCacheSize);
    }

    public void setWebLinkType(String webLinkType) {
        properties.put(GitPropertyKey.GIT_LINKFORMAT_TYPE.getKey(), webLinkType);
    }

    public void setUsername(String username) {
        properties.put(GitPropertyKey.GIT_USERNAME.getKey(), username);
    }

    public void setPassword(String password) {
        properties.put(GitPropertyKey.GIT_PASSWORD.getKey(), password);
    }

    public void setPat(String pat) {
        properties.put(GitPropertyKey.GIT_PAT.getKey(), pat);
    }

    public void setChangesetFormat(String changesetFormat) {
        properties.put(GitPropertyKey.GIT_LINKFORMAT_CHANGESET.getKey(), changesetFormat);
    }

    public void setFileAddedFormat(String fileAddedFormat) {
        properties.put(GitPropertyKey.GIT_LINKFORMAT_FILE_ADDED.getKey(), fileAddedFormat);
    }

    public void setViewFormat(String viewFormat) {
        properties.put(GitPropertyKey.GIT_LINKFORMAT_PATH_KEY.getKey(), viewFormat);
    }

    public void setFileModifiedFormat(String fileModifiedFormat) {
        properties.put(GitPropertyKey.GIT_LINKFORMAT_FILE_MODIFIED.getKey(), fileModifiedFormat);
    }

    public void setFileDeletedFormat(String fileDeletedFormat) {
        properties.put(GitPropertyKey.GIT_LINKFORMAT_FILE_DELETED.getKey(), fileDeletedFormat);
    }

    public void setMergeRequestFormat(String mergeRequestFormat) {
        properties.put(GitPropertyKey.GIT_LINKFORMAT_MERGE_REQUEST.getKey(), mergeRequestFormat);
    }

    public void setBranchLinkFormat(String branchLinkFormat) {
        properties.put(GitPropertyKey.GIT_LINKFORMAT_BRANCH.getKey(), branchLinkFormat);
    }

    public void setMainBranch(String mainBranch) {
        properties.put(GitPropertyKey.GIT_MAIN_BRANCH.getKey(), mainBranch);
    }

    public void setTagsFilter(String tagsFilter) { properties.put(GitPropertyKey.GIT_TAGS_FILTER.getKey(), tagsFilter); }

    public void setRequireUserPat(Boolean requireUserPat) {
        properties.put(GitPropertyKey.GIT_INTEGRATION_REQUIRE_USER_PAT.getKey(), requireUserPat);
    }

    public void setDisabled(Boolean disabled) {
        properties.put(GitPropertyKey.GIT_REPOSITORY_DISABLED.getKey(), disabled);
    }

    public void setSmartCommitsEnabled(Boolean smartCommitsEnabled) {
        properties.put(GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getKey(), smartCommitsEnabled);
    }

    @Nullable
    public Boolean isGitViewerEnabled() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_VIEWER_ENABLED.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_VIEWER_ENABLED.getKey()) || null == getId())) ? GitPropertyKey.GIT_VIEWER_ENABLED.getDefaultBooleanValue() : value;
    }

    public Boolean isSourcesDiffViewEnabled() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getKey()) || null == getId())) ? GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getDefaultBooleanValue() : value;
    }

    /**
     * Read by getProjectMapping, where a null result counts as not global.
     */
    @Nullable
    public Boolean isGlobal() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_REPOSITORY_GLOBAL.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_REPOSITORY_GLOBAL.getKey()) || null == getId())) ? GitPropertyKey.GIT_REPOSITORY_GLOBAL.getDefaultBooleanValue() : value;
    }

    public void setGitViewerEnabled(Boolean gitViewerEnabled) {
        properties.put(GitPropertyKey.GIT_VIEWER_ENABLED.getKey(), gitViewerEnabled);
    }

    public void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled) {
        properties.put(GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getKey(), sourcesDiffViewEnabled);
    }

    /**
     * Changes only the flag and leaves the id list alone, so setGlobal(true) hides stored ids from
     * getProjectMapping but not from getMappedProjectIds.
     */
    public void setGlobal(Boolean global) {
        properties.put(GitPropertyKey.GIT_REPOSITORY_GLOBAL.getKey(), global);
    }

    public Date getInitDate() {
        return (Date) properties.get(GitPropertyKey.GIT_REPOSITORY_INIT_DATE.getKey());
    }

    public void setInitDate(Date initDate) {
        properties.put(GitPropertyKey.GIT_REPOSITORY_INIT_DATE.getKey(), initDate);
    }

    @Nullable
    public Boolean isCommitsValidationRequired() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getKey()) || null == getId())) ? GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getDefaultBooleanValue() : value;
    }

    public void setCommitsValidationRequired(Boolean commitsValidationRequired) {
        properties.put(GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getKey(), commitsValidationRequired);
    }
    
    public Integer getTrackedFolderId() {
		return (Integer) properties.get(GitPropertyKey.GIT_TRACKED_FOLDER_ID.getKey());
    }

    public void setTrackedFolderId(Integer trackedFolderId) {
    	properties.put(GitPropertyKey.GIT_TRACKED_FOLDER_ID.getKey(), trackedFolderId);
    }

    /**
     * Shares its key with the string pair below, so a value written through either pair can be
     * read through the other.
     */
    public IntegrationType getIntegrationType() {
        return (IntegrationType) properties.get(GitPropertyKey.GIT_INTEGRATION_TYPE.getKey());
    }

    public void setIntegrationType(IntegrationType type) {
        properties.put(GitPropertyKey.GIT_INTEGRATION_TYPE.getKey(), type);
    }

    @Nullable
    public Boolean isDisableSslVerification() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getKey()) || null == getId())) ? GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue() : value;
    }

    public void setDisableSslVerification(Boolean disableSslVerification) {
        properties.put(GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getKey(), disableSslVerification);
    }

    public Boolean isLimitGitData() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_LIMIT_GIT_DATA.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_LIMIT_GIT_DATA.getKey()) || null == getId())) ? GitPropertyKey.GIT_LIMIT_GIT_DATA.getDefaultBooleanValue() : value;
    }

    public void setLimitGitData(Boolean limitGitData) {
        properties.put(GitPropertyKey.GIT_LIMIT_GIT_DATA.getKey(), limitGitData);
    }

    @Nullable
    public Boolean isHosted() {
        final Boolean value = (Boolean) properties.get(GitPropertyKey.GIT_REPOSITORY_HOSTED.getKey());
        return (null == value && (properties.containsKey(GitPropertyKey.GIT_REPOSITORY_HOSTED.getKey()) || null == getId())) ? GitPropertyKey.GIT_REPOSITORY_HOSTED.getDefaultBooleanValue() : value;
    }

    public void setHosted(Boolean hosted) {
        properties.put(GitPropertyKey.GIT_REPOSITORY_HOSTED.getKey(), hosted);
    }

    /**
     * Returns the enum's toString, or null when no type has been set.
     */
    public String getIntegrationTypeFromCsv() {
        final IntegrationType value = (IntegrationType) properties.get(GitPropertyKey.GIT_INTEGRATION_TYPE.getKey());
        return null == value ? null : value.toString();
    }

    public void setIntegrationTypeToCsv(String type) {
        // IntegrationType.valueOf needs the exact constant name, case included. An unknown name
        // throws IllegalArgumentException and a null name throws NullPointerException, and in both
        // cases the map is left unchanged.
        final IntegrationType value = IntegrationType.valueOf(type);
        properties.put(GitPropertyKey.GIT_INTEGRATION_TYPE.getKey(), value);
    }

    public String getGitLabScanQueryParams() {
        return (String) properties.get(GitPropertyKey.GIT_GITLAB_SCAN_QUERY_PARAM.getKey());
    }

    public void setGitLabScanQueryParams(String queryParams) {
        properties.put(GitPropertyKey.GIT_GITLAB_SCAN_QUERY_PARAM.getKey(), queryParams);
    }

    public String getTfsCollection() {
        return (String) properties.get(GitPropertyKey.TFS_COLLECTION.getKey());
    }

    public void setTfsCollection(String tfsCollection) {
        properties.put(GitPropertyKey.TFS_COLLECTION.getKey(), tfsCollection);
    }
}
