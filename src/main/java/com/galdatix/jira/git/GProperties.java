/*
 * Holds one Git repository's settings as nullable boxed values and moves them between four places:
 * a legacy PropertySet store, the GitRepository entity, another GProperties, and a ViewLinkFormat.
 * Null is the shared signal for "not set". The PropertySet and GitRepository loaders fill a
 * GProperties. fillDefaults replaces remaining nulls with GitPropertyKey defaults.
 * fillEntityFromProperties and cloneProperties then write back only the non-null values. The
 * deprecated link-format strings also travel as a group through getLinkFormat and setLinkFormat,
 * which pack them into a ViewLinkFormat and unpack them again.
 */
package com.galdatix.jira.git;

import com.opensymphony.module.propertyset.PropertySet;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;
import com.galdatix.jira.git.weblinks.WebLinkType;
import com.galdatix.jira.git.weblinks.WebLinkTypeManager;

import java.util.Date;

import net.java.ao.schema.Ignore;

/**
 * Every accessor uses a wrapper type such as Boolean or Integer instead of a primitive, because
 * the Util methods test for null to tell an unset value from a set one. Changing a return type to
 * a primitive would break that test.
 */
public interface GProperties {
	@Ignore
	public Integer getId();
	public String getRoot();
	public String getOrigin();
	/**
	 * Null means the repository has no SSH key. The PropertySet loader turns the stored none
	 * marker into null here.
	 */
	public Integer getSshKeyId();
	public String getDisplayName();
	public String getRepositoryKey();
	public Boolean getEnableFetches();
	public Boolean getSendCommitEmails();
	public Integer getMaxMinsToCommitEmail();
	public Boolean getRevisionIndexing();
	public Integer getRevisionCacheSize();
	/**
	 * The deprecated type string is the key that getLinkFormat passes to
	 * WebLinkTypeManager.getByType to find a display name.
	 */
	@Deprecated
	public String getWebLinkType();
	public String getUsername();
	public String getPassword();
	/**
	 * Only the GitRepository loader sets this value. The PropertySet loader leaves it unset, and
	 * likewise requireUserPat, integrationType, gitLabScanQueryParams and tfsCollection.
	 */
	public String getPat();
	@Deprecated
	public String getChangesetFormat();
	@Deprecated
	public String getFileAddedFormat();
	@Deprecated
	public String getViewFormat();
	@Deprecated
	public String getFileModifiedFormat();
	@Deprecated
	public String getFileDeletedFormat();
	@Deprecated
	public String getMergeRequestFormat();
	@Deprecated
	public String getBranchLinkFormat();
	public String getMainBranch();
	public Boolean isDisabled();
	public Boolean isHosted();
	public Boolean isSmartCommitsEnabled();
	public Boolean isGitViewerEnabled();
	public Boolean isSourcesDiffViewEnabled();
	public Boolean isGlobal();
	public Date getInitDate();
	public Boolean isCommitsValidationRequired();
	public String getTagsFilter();
	public Boolean isRequireUserPat();
	public Integer getTrackedFolderId();
	public IntegrationType getIntegrationType() ;
	public Boolean isDisableSslVerification();
    public String getGitLabScanQueryParams();
	public String getTfsCollection();
	public Boolean isLimitGitData();

	@Ignore
	public void setId(Integer id);
	public void setRoot(String rootFolder);
	public void setOrigin(String origin);
	public void setSshKeyId(Integer sshKeyId);
	public void setDisplayName(String displayName);
	public void setRepositoryKey(String repositoryKey);
	public void setEnableFetches(Boolean autoFetch);
	public void setMaxMinsToCommitEmail(Integer maxMinsToCommitEmail);
	public void setSendCommitEmails(Boolean emailCommitOnHours);
	public void setRevisionIndexing(Boolean revisionIndexing);
	public void setRevisionCacheSize(Integer revisionCacheSize);
	@Deprecated
	public void setWebLinkType(String webLinkType);
	public void setUsername(String username);
	public void setPassword(String password);
	public void setPat(String PAT);
	@Deprecated
	public void setChangesetFormat(String changesetFormat);
	@Deprecated
	public void setFileAddedFormat(String fileAddedFormat);
	@Deprecated
	public void setViewFormat(String viewFormat);
	@Deprecated
	public void setFileModifiedFormat(String fileModifiedFormat);
	@Deprecated
	public void setFileDeletedFormat(String fileDeletedFormat);
	@Deprecated
	public void setMergeRequestFormat(String mergeRequestFormat);
	@Deprecated
	public void setBranchLinkFormat(String branchLinkFormat);
	public void setMainBranch(String mainBranch);
	public void setDisabled(Boolean isDisabled);
	public void setHosted(Boolean isHosted);
	public void setSmartCommitsEnabled(Boolean smartCommitsEnabled);
	public void setGitViewerEnabled(Boolean gitViewerEnabled);
	public void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled);
	public void setGlobal(Boolean isGlobal);
	public void setInitDate(Date initDate);
	public void setCommitsValidationRequired(Boolean commitsValidationRequired);
	public void setTagsFilter(String tagsFilter);
	public void setRequireUserPat(Boolean requireUserPAT);
	public void setTrackedFolderId(Integer trackedFolderId);
	public void setIntegrationType(IntegrationType integrationType);
	public void setDisableSslVerification(Boolean disableSslVerification);
	public void setLimitGitData(Boolean limitGitData);
    public void setGitLabScanQueryParams(String gitLabScanQueryParams);
	public void setTfsCollection(String tfsCollection);

	public static class Util {
		/**
		 * Reads each key from the legacy PropertySet and returns the same object it was given.
		 * getLong, getInt and getBoolean return primitives that are autoboxed, so the numeric and
		 * flag fields set here are never null, and a later fillDefaults leaves them as they are.
		 * The id is narrowed from long to int by a cast that keeps only the low 32 bits.
		 */
		public static GProperties fillProperties(GProperties properties, PropertySet storage) {
			properties.setId((int)storage.getLong(GitPropertyKey.GIT_ID.getKey()));
			properties.setRoot(storage.getString(GitPropertyKey.GIT_ROOT_KEY.getKey()));
			properties.setOrigin(storage.getString(GitPropertyKey.GIT_ORIGIN_KEY.getKey()));
			// The raw int is read first so the sentinel check and the null mapping below can work
			// on it before anything is stored in properties.
			int sshKeyId = storage.getInt(GitPropertyKey.GIT_SSH_KEY_ID.getKey());
			// Loading can write to the store. When the stored key id equals the
			// NONE_SSH_KEY_ID_AFTER_UPGRADE_FROM_2_6_8 marker, the PropertySet entry is rewritten
			// to NONE_SSH_KEY_ID. Later reads then see only the ordinary none marker. equals
			// autoboxes the int before comparing.
			if (GitPropertyKey.NONE_SSH_KEY_ID_AFTER_UPGRADE_FROM_2_6_8.equals(sshKeyId)) {
				storage.setInt(GitPropertyKey.GIT_SSH_KEY_ID.getKey(), GitPropertyKey.NONE_SSH_KEY_ID);
				// The local is updated as well, so the conditional on the next statement sees the
				// none marker in this same call.
				sshKeyId = GitPropertyKey.NONE_SSH_KEY_ID;
			}
			// Both none markers end as null. Callers should therefore test getSshKeyId() for null
			// and not compare it against either constant.
			properties.setSshKeyId(sshKeyId == GitPropertyKey.NONE_SSH_KEY_ID ? null : sshKeyId);
			properties.setRepositoryKey(storage.getString(GitPropertyKey.GIT_REPOSITORY_KEY.getKey()));
			properties.setDisplayName(storage.getString(GitPropertyKey.GIT_REPOSITORY_NAME.getKey()));
			properties.setRevisionIndexing(storage.getBoolean(GitPropertyKey.GIT_REVISION_INDEXING_KEY.getKey()));
			properties.setRevisionCacheSize(storage.getInt(GitPropertyKey.GIT_REVISION_CACHE_SIZE_KEY.getKey()));
			properties.setWebLinkType(storage.getString(GitPropertyKey.GIT_LINKFORMAT_TYPE.getKey()));
			properties.setViewFormat(storage.getString(GitPropertyKey.GIT_LINKFORMAT_PATH_KEY.getKey()));
			properties.setChangesetFormat(storage.getString(GitPropertyKey.GIT_LINKFORMAT_CHANGESET.getKey()));
			properties.setFileAddedFormat(storage.getString(GitPropertyKey.GIT_LINKFORMAT_FILE_ADDED.getKey()));
			properties.setFileModifiedFormat(storage.getString(GitPropertyKey.GIT_LINKFORMAT_FILE_MODIFIED.getKey()));
			properties.setFileDeletedFormat(storage.getString(GitPropertyKey.GIT_LINKFORMAT_FILE_DELETED.getKey()));
			properties.setMergeRequestFormat(storage.getString(GitPropertyKey.GIT_LINKFORMAT_MERGE_REQUEST.getKey()));
			properties.setBranchLinkFormat(storage.getString(GitPropertyKey.GIT_LINKFORMAT_BRANCH.getKey()));

			properties.setEnableFetches(storage.getBoolean(GitPropertyKey.GIT_ENABLE_FETCHES.getKey()));
			properties.setSendCommitEmails(storage.getBoolean(GitPropertyKey.GIT_SEND_COMMIT_EMAILS.getKey()));
			properties.setMaxMinsToCommitEmail(storage.getInt(GitPropertyKey.GIT_MAX_MINS_TO_COMMIT_EMAIL.getKey()));
			properties.setUsername(storage.getString(GitPropertyKey.GIT_USERNAME.getKey()));
			properties.setPassword(storage.getString(GitPropertyKey.GIT_PASSWORD.getKey()));
			properties.setMainBranch(storage.getString(GitPropertyKey.GIT_MAIN_BRANCH.getKey()));
			properties.setDisabled(storage.getBoolean(GitPropertyKey.GIT_REPOSITORY_DISABLED.getKey()));
			properties.setSmartCommitsEnabled(storage.getBoolean(GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getKey()));
			properties.setGitViewerEnabled(storage.getBoolean(GitPropertyKey.GIT_VIEWER_ENABLED.getKey()));
			properties.setSourcesDiffViewEnabled(storage.getBoolean(GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getKey()));
			properties.setDisableSslVerification(storage.getBoolean(GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getKey()));
			properties.setLimitGitData(storage.getBoolean(GitPropertyKey.GIT_LIMIT_GIT_DATA.getKey()));
			properties.setGlobal(storage.getBoolean(GitPropertyKey.GIT_REPOSITORY_GLOBAL.getKey()));
			properties.setInitDate(storage.getDate(GitPropertyKey.GIT_REPOSITORY_INIT_DATE.getKey()));
			properties.setHosted(storage.getBoolean(GitPropertyKey.GIT_REPOSITORY_HOSTED.getKey()));
			properties.setCommitsValidationRequired(storage.getBoolean(GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getKey()));
			properties.setTagsFilter(storage.getString(GitPropertyKey.GIT_TAGS_FILTER.getKey()));
			properties.setTrackedFolderId(storage.getInt(GitPropertyKey.GIT_TRACKED_FOLDER_ID.getKey()));

			return properties;
		}

		/**
		 * Copies every field from the GitRepository entity, including the ones the PropertySet
		 * overload does not set. Nulls pass through unchanged, so an unset entity column stays
		 * null in properties. Call fillDefaults afterwards if defaults are needed.
		 */
		public static GProperties fillProperties(GProperties properties, GitRepository storage) {
			properties.setId(storage.getID());
			properties.setRoot(storage.getRoot());
			properties.setOrigin(storage.getOrigin());
			properties.setSshKeyId(storage.getSshKeyId());
			properties.setDisplayName(storage.getDisplayName());
			properties.setRepositoryKey(storage.getRepositoryKey());
			properties.setRevisionIndexing(storage.getRevisionIndexing());
			properties.setRevisionCacheSize(storage.getRevisionCacheSize());
			properties.setWebLinkType(storage.getWebLinkType());
			properties.setViewFormat(storage.getViewFormat());
			properties.setChangesetFormat(storage.getChangesetFormat());
			properties.setFileAddedFormat(storage.getFileAddedFormat());
			properties.setFileModifiedFormat(storage.getFileModifiedFormat());
			properties.setFileDeletedFormat(storage.getFileDeletedFormat());
			properties.setMergeRequestFormat(storage.getMergeRequestFormat());
			properties.setBranchLinkFormat(storage.getBranchLinkFormat());
			properties.setEnableFetches(storage.getEnableFetches());
			properties.setSendCommitEmails(storage.getSendCommitEmails());
			properties.setMaxMinsToCommitEmail(storage.getMaxMinsToCommitEmail());
			properties.setUsername(storage.getUsername());
			properties.setPassword(storage.getPassword());
			properties.setPat(storage.getPat());
			properties.setMainBranch(storage.getMainBranch());
			properties.setDisabled(storage.isDisabled());
			properties.setSmartCommitsEnabled(storage.isSmartCommitsEnabled());
			properties.setGitViewerEnabled(storage.isGitViewerEnabled());
			properties.setSourcesDiffViewEnabled(storage.isSourcesDiffViewEnabled());
			properties.setLimitGitData(storage.isLimitGitData());
			properties.setDisableSslVerification(storage.isDisableSslVerification());
			properties.setGlobal(storage.isGlobal());
			properties.setInitDate(storage.getInitDate());
			properties.setHosted(storage.isHosted());
			properties.setCommitsValidationRequired(storage.isCommitsValidationRequired());
			properties.setTagsFilter(storage.getTagsFilter());
			properties.setRequireUserPat(storage.isRequireUserPat());
			properties.setTrackedFolderId(storage.getTrackedFolderId());
			properties.setIntegrationType(storage.getIntegrationType());
			properties.setGitLabScanQueryParams(storage.getGitLabScanQueryParams());
			properties.setTfsCollection(storage.getTfsCollection());
			return properties;
		}

		/**
		 * A null property means "leave unchanged", so this method cannot clear a stored field to
		 * null. The id and the SSH key id are never written here (the key is set through
		 * GitManager.setSshKeyId once it is checked); the link-format type only when non-null.
		 */
		public static void fillEntityFromProperties(GitRepository storage, GProperties properties) {
			// Each block below follows the same pattern: test the property for null, then write it
			// into the entity.
			if (null != properties.getDisplayName()) {
				storage.setDisplayName(properties.getDisplayName());
			}
			if (null != properties.getOrigin()) {
				storage.setOrigin(properties.getOrigin());
			}
			if (null != properties.getRoot()) {
				storage.setRoot(properties.getRoot());
			}
			if (null != properties.getMainBranch()) {
				storage.setMainBranch(properties.getMainBranch());
			}
			if (null != properties.getRepositoryKey()) {
				storage.setRepositoryKey(properties.getRepositoryKey());
			}
			if (null != properties.getInitDate()) {
				storage.setInitDate(properties.getInitDate());
			}
			if (null != properties.getEnableFetches()) {
				storage.setEnableFetches(properties.getEnableFetches());
			}
			if (null != properties.getRevisionIndexing()) {
				storage.setRevisionIndexing(properties.getRevisionIndexing());
			}
			if (null != properties.getSendCommitEmails()) {
				storage.setSendCommitEmails(properties.getSendCommitEmails());
			}
			if (null != properties.getMaxMinsToCommitEmail()) {
				storage.setMaxMinsToCommitEmail(properties.getMaxMinsToCommitEmail());
			}
			if (null != properties.getRevisionCacheSize()) {
				storage.setRevisionCacheSize(properties.getRevisionCacheSize());
			}
			if (null != properties.isDisabled()) {
				storage.setDisabled(properties.isDisabled());
			}
			if (null != properties.isGitViewerEnabled()) {
				storage.setGitViewerEnabled(properties.isGitViewerEnabled());
			}
			if (null != properties.isSourcesDiffViewEnabled()) {
				storage.setSourcesDiffViewEnabled(properties.isSourcesDiffViewEnabled());
			}
			if (null != properties.isGlobal()) {
				storage.setGlobal(properties.isGlobal());
			}
			if (null != properties.isHosted()) {
				storage.setHosted(properties.isHosted());
			}
			if (null != properties.isCommitsValidationRequired()) {
				storage.setCommitsValidationRequired(properties.isCommitsValidationRequired());
			}
			if (null != properties.isSmartCommitsEnabled()) {
				storage.setSmartCommitsEnabled(properties.isSmartCommitsEnabled());
			}
			if (null != properties.isDisableSslVerification()) {
				storage.setDisableSslVerification(properties.isDisableSslVerification());
			}
			if (null != properties.isLimitGitData()) {
				storage.setLimitGitData(properties.isLimitGitData());
			}
			if (null != properties.getTrackedFolderId()) {
				storage.setTrackedFolderId(properties.getTrackedFolderId());
			}

			// Credentials follow the same rule. Any non-null value replaces the stored one, and
			// this method offers no way to remove a stored username, password or PAT.
			if (null != properties.getUsername()) {
				storage.setUsername(properties.getUsername());
			}
			if (null != properties.getPassword()) {
				storage.setPassword(properties.getPassword());
			}
			if (null != properties.getPat()) {
				storage.setPat(properties.getPat());
			}
			if (null != properties.getWebLinkType()) {
				storage.setWebLinkType(properties.getWebLinkType());
			}
			if (null != properties.getTagsFilter()) {
				storage.setTagsFilter(properties.getTagsFilter());
			}
			if (null != properties.isRequireUserPat()) {
				storage.setRequireUserPat(properties.isRequireUserPat());
			}
			// The deprecated format strings are written only when non-null here. cloneProperties
			// differs: it copies them unconditionally, nulls included.
			if (null != properties.getViewFormat()) {
				storage.setViewFormat(properties.getViewFormat());
			}
			if (null != properties.getFileAddedFormat()) {
				storage.setFileAddedFormat(properties.getFileAddedFormat());
			}
			if (null != properties.getFileModifiedFormat()) {
				storage.setFileModifiedFormat(properties.getFileModifiedFormat());
			}
			if (null != properties.getFileDeletedFormat()) {
				storage.setFileDeletedFormat(properties.getFileDeletedFormat());
			}
			if (null != properties.getMergeRequestFormat()) {
				storage.setMergeRequestFormat(properties.getMergeRequestFormat());
			}
			if (null != properties.getBranchLinkFormat()) {
				storage.setBranchLinkFormat(properties.getBranchLinkFormat());
			}
			if (null != properties.getChangesetFormat()) {
				storage.setChangesetFormat(properties.getChangesetFormat());
			}
			if (null != properties.getIntegrationType()) {
				storage.setIntegrationType(properties.getIntegrationType());
			}
			if (null != properties.getGitLabScanQueryParams()) {
				storage.setGitLabScanQueryParams(properties.getGitLabScanQueryParams());
			}
			if (null != properties.getTfsCollection()) {
				storage.setTfsCollection(properties.getTfsCollection());
			}
		}

		/**
		 * Only fields that are still null receive a default from GitPropertyKey. A value of false
		 * or 0 set by the caller is kept. For example, enableFetches = false stays false, and
		 * enableFetches = null becomes GIT_ENABLE_FETCHES.getDefaultBooleanValue(). Fields not
		 * listed here keep their null: sendCommitEmails, maxMinsToCommitEmail, requireUserPat and
		 * every string field.
		 */
		public static void fillDefaults(GProperties properties) {
			if (null == properties.getEnableFetches()) {
				properties.setEnableFetches(GitPropertyKey.GIT_ENABLE_FETCHES.getDefaultBooleanValue());
			}
			if (null == properties.getRevisionIndexing()) {
				properties.setRevisionIndexing(GitPropertyKey.GIT_REVISION_INDEXING_KEY.getDefaultBooleanValue());
			}
			if (null == properties.getRevisionCacheSize()) {
				properties.setRevisionCacheSize(GitPropertyKey.GIT_REVISION_CACHE_SIZE_KEY.getDefaultIntValue());
			}
			if (null == properties.isDisabled()) {
				properties.setDisabled(GitPropertyKey.GIT_REPOSITORY_DISABLED.getDefaultBooleanValue());
			}
			if (null == properties.isGitViewerEnabled()) {
				properties.setGitViewerEnabled(GitPropertyKey.GIT_VIEWER_ENABLED.getDefaultBooleanValue());
			}
			if (null == properties.isSourcesDiffViewEnabled()) {
				properties.setSourcesDiffViewEnabled(GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getDefaultBooleanValue());
			}
			if (null == properties.isDisableSslVerification()) {
				properties.setDisableSslVerification(GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue());
			}
			if (null == properties.isLimitGitData()) {
				properties.setLimitGitData(GitPropertyKey.GIT_LIMIT_GIT_DATA.getDefaultBooleanValue());
			}
			if (null == properties.isGlobal()) {
				properties.setGlobal(GitPropertyKey.GIT_REPOSITORY_GLOBAL.getDefaultBooleanValue());
			}
			if (null == properties.isHosted()) {
				properties.setHosted(GitPropertyKey.GIT_REPOSITORY_HOSTED.getDefaultBooleanValue());
			}
			if (null == properties.isCommitsValidationRequired()) {
				properties.setCommitsValidationRequired(GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getDefaultBooleanValue());
			}
			if (null == properties.isSmartCommitsEnabled()) {
				properties.setSmartCommitsEnabled(GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getDefaultBooleanValue());
			}
			if (null == properties.getInitDate()) {
				// This cast requires the default stored for GIT_REPOSITORY_INIT_DATE to be a Date.
				// Any other type throws ClassCastException when this line runs.
				properties.setInitDate((Date)GitPropertyKey.GIT_REPOSITORY_INIT_DATE.getDefaultValue());
			}
		}

		/**
		 * Copies settings from source into storage and skips null values, with one exception: the
		 * seven link-format strings at the end. Identity and location fields are not touched, so
		 * storage keeps its own values for them. These are id, root, origin, sshKeyId,
		 * displayName, repositoryKey, trackedFolderId, integrationType, gitLabScanQueryParams and
		 * tfsCollection.
		 */
		public static void cloneProperties(GProperties source, GProperties storage) {
			if (null != source.getMainBranch()) {
				storage.setMainBranch(source.getMainBranch());
			}
			if (null != source.getInitDate()) {
				storage.setInitDate(source.getInitDate());
			}
			if (null != source.getEnableFetches()) {
				storage.setEnableFetches(source.getEnableFetches());
			}
			if (null != source.getRevisionIndexing()) {
				storage.setRevisionIndexing(source.getRevisionIndexing());
			}
			if (null != source.getSendCommitEmails()) {
				storage.setSendCommitEmails(source.getSendCommitEmails());
			}
			if (null != source.getMaxMinsToCommitEmail()) {
				storage.setMaxMinsToCommitEmail(source.getMaxMinsToCommitEmail());
			}
			if (null != source.getRevisionCacheSize()) {
				storage.setRevisionCacheSize(source.getRevisionCacheSize());
			}
			if (null != source.isDisabled()) {
				storage.setDisabled(source.isDisabled());
			}
			if (null != source.isGitViewerEnabled()) {
				storage.setGitViewerEnabled(source.isGitViewerEnabled());
			}
			if (null != source.isSourcesDiffViewEnabled()) {
				storage.setSourcesDiffViewEnabled(source.isSourcesDiffViewEnabled());
			}
			if (null != source.isGlobal()) {
				storage.setGlobal(source.isGlobal());
			}
			if (null != source.isHosted()) {
				storage.setHosted(source.isHosted());
			}
			if (null != source.isSmartCommitsEnabled()) {
				storage.setSmartCommitsEnabled(source.isSmartCommitsEnabled());
			}
			if (null != source.isCommitsValidationRequired()) {
				storage.setCommitsValidationRequired(source.isCommitsValidationRequired());
			}
			if (null != source.isDisableSslVerification()) {
				storage.setDisableSslVerification(source.isDisableSslVerification());
			}
			if (null != source.isLimitGitData()) {
				storage.setLimitGitData(source.isLimitGitData());
			}
			if (null != source.getUsername()) {
				storage.setUsername(source.getUsername());
			}
			if (null != source.getPassword()) {
				storage.setPassword(source.getPassword());
			}
			if (null != source.getPat()) {
				storage.setPat(source.getPat());
			}
			// The type is copied only when non-null, but the formats below are copied even when
			// null. A source with a null type and null formats therefore keeps storage's type and
			// clears all of its formats.
			if (null != source.getWebLinkType()) {
				storage.setWebLinkType(source.getWebLinkType());
			}
			if (null != source.getTagsFilter()) {
				storage.setTagsFilter(source.getTagsFilter());
			}
			if (null != source.isRequireUserPat()) {
				storage.setRequireUserPat(source.isRequireUserPat());
			}

			// These seven assignments have no null guard. The link formats are treated as one unit
			// that source replaces completely. A null in source overwrites storage's value with
			// null.
			storage.setViewFormat(source.getViewFormat());
			storage.setFileAddedFormat(source.getFileAddedFormat());
			storage.setFileModifiedFormat(source.getFileModifiedFormat());
			storage.setFileDeletedFormat(source.getFileDeletedFormat());
			storage.setMergeRequestFormat(source.getMergeRequestFormat());
			storage.setBranchLinkFormat(source.getBranchLinkFormat());
			storage.setChangesetFormat(source.getChangesetFormat());
		}

		/**
		 * This overload works on ViewLinkFormat, not GProperties. It leaves the copying to
		 * ViewLinkFormat.fillFormatFromOther, so it shares none of the null-skipping logic of the
		 * GProperties overload.
		 */
		public static void fillEntityFromProperties(ViewLinkFormat storage,
				ViewLinkFormat viewLinkFormatProperties) {
			storage.fillFormatFromOther(viewLinkFormatProperties);
		}

		/**
		 * Builds a ViewLinkFormat from the deprecated link-format fields, or returns null when no
		 * format string is set. The type alone does not count. For example, type "x" with all
		 * seven formats null returns null. A null type with only a view format set returns a
		 * ViewLinkFormat whose type and type name are both null.
		 */
		public static ViewLinkFormat getLinkFormat(GProperties props, WebLinkTypeManager webLinkTypeManager) {
			final String type = props.getWebLinkType();

			final String linkPathFormat = props.getViewFormat();
			final String changesetFormat = props.getChangesetFormat();
			final String fileAddedFormat = props.getFileAddedFormat();
			final String fileModifiedFormat = props.getFileModifiedFormat();
			final String fileDeletedFormat = props.getFileDeletedFormat();
			final String mergeRequestFormat = props.getMergeRequestFormat();
			final String branchLinkFormat = props.getBranchLinkFormat();
			
			// All seven strings must be null to return null. A single non-null format, even one
			// that is empty, produces an object.
			if (linkPathFormat == null && changesetFormat == null && fileAddedFormat == null && fileModifiedFormat == null && fileDeletedFormat == null && mergeRequestFormat == null && branchLinkFormat == null) {
				return null;
			} else {
				// The type name is looked up only for a non-null type. If the manager returns null
				// for an unknown type, typeName is null while the raw type string is still passed
				// on.
				WebLinkType webLinkType = type != null ? webLinkTypeManager.getByType(type) : null;
				String typeName = webLinkType != null ? webLinkType.getName() : null;
				// The constructor's argument order differs from the order of the reads above. The
				// view format (linkPathFormat) comes after the branch format, and the resolved
				// type name comes last. Keep this order when adding or moving arguments.
				return new ViewLinkFormat(type, changesetFormat, fileAddedFormat, fileModifiedFormat, fileDeletedFormat, mergeRequestFormat, branchLinkFormat, linkPathFormat, typeName);
			}
		}

		/**
		 * Writes a ViewLinkFormat back into the eight deprecated fields. A null viewLinkFormat
		 * leaves props unchanged. Otherwise every field is overwritten, including with nulls, so
		 * props ends up matching the object exactly. The display type name is not stored, and
		 * getLinkFormat looks it up again on each call.
		 */
		public static void setLinkFormat(GProperties props, ViewLinkFormat viewLinkFormat) {
			if (viewLinkFormat == null) {
				return;
			}
			props.setWebLinkType(viewLinkFormat.getType());
			props.setViewFormat(viewLinkFormat.getViewFormat());
			props.setChangesetFormat(viewLinkFormat.getChangesetFormat());
			props.setFileAddedFormat(viewLinkFormat.getFileAddedFormat());
			props.setFileModifiedFormat(viewLinkFormat.getFileModifiedFormat());
			props.setFileDeletedFormat(viewLinkFormat.getFileDeletedFormat());
			props.setMergeRequestFormat(viewLinkFormat.getMergeRequestFormat());
			props.setBranchLinkFormat(viewLinkFormat.getBranchLinkFormat());
		}
	}

}
