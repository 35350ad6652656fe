/*
 * Stands in for a GitRepository whose id no longer resolves, so code holding a reference to it can
 * still call the whole GitRepository interface without a database row behind it. Each property
 * getter and setter formats one message and logs it. Getters then return null, and setters discard
 * their argument. Only getID and getId return data: the id given to the constructor. The entity
 * plumbing methods (init, getEntityManager, getEntityType and listener registration) do nothing or
 * return null, and they log nothing.
 */
package com.galdatix.jira.git.ao.model;

import com.galdatix.jira.git.integration.IntegrationType;

import java.beans.PropertyChangeListener;
import java.util.Date;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

import org.apache.log4j.Logger;

/**
 * Placeholder for a GitRepository id that doesn't exist anymore.
 * Every access is logged; getters return null and setters do nothing.
 */
public class NullGitRepository implements GitRepository {
    /**
     * One logger serves every instance. Most accesses log at debug level, so these messages appear
     * only when debug is enabled for this class.
     */
    private static final Logger log = Logger.getLogger(NullGitRepository.class);
    /**
     * The %s placeholder receives the stored int, so an instance built with 42 logs "Attempt to
     * access nonexistent GitRepository with id 42".
     */
    private final static String MESSAGE = "Attempt to access nonexistent GitRepository with id %s";
    /**
     * Sole state of the object, fixed at construction and returned by getID and getId.
     */
    private final int id;

    /**
     * The value is not checked, so zero or a negative id is accepted and later reported as given.
     */
    public NullGitRepository(final int id) {
        this.id = id;
    } 

    /**
     * Returns null rather than a key id, so callers see the on-the-fly key as absent.
     */
    public Integer getOnFlySshKeyId() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public void setOnFlySshKeyId(final Integer key) {
        log.debug(String.format(MESSAGE, id));
    }

    /**
     * Returns a null Boolean, like every Boolean getter here. Unboxing the result into a primitive
     * boolean throws NullPointerException.
     */
    @Deprecated
    public Boolean isTrackedFolder() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    @Deprecated
    public void setTrackedFolder(final Boolean isTrackedFolder) {
        log.debug(String.format(MESSAGE, id));
    }
    
    public Integer getTrackedFolderId() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public void setTrackedFolderId(final Integer trackedFolderId) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setIntegrationType(final IntegrationType type) {
        log.debug(String.format(MESSAGE, id));
    }

    /**
     * A null type means a switch statement on the result throws NullPointerException.
     */
    public IntegrationType getIntegrationType() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public void setDisableSslVerification(final Boolean disableSslVerification) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setLimitGitData(final Boolean limitGitData) {
        log.debug(String.format(MESSAGE, id));
    }

    public Boolean isDisableSslVerification() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean isLimitGitData() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    /**
     * Unlike the property getters, this returns the constructor id, so callers still get the
     * number that failed to resolve.
     */
    public int getID() {
        log.debug(String.format(MESSAGE, id));
        return id;
    }

    /**
     * Boxed form of the same id, built by autoboxing the final int field, so it is never null.
     */
    public Integer getId() {
        log.debug(String.format(MESSAGE, id));
        return id;
    }

    public String getRoot() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getOrigin() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Integer getSshKeyId() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getDisplayName() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getRepositoryKey() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean getEnableFetches() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean getRevisionIndexing() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Integer getRevisionCacheSize() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getWebLinkType() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getUsername() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    /**
     * Credentials come back null like the other string properties, so code that builds a
     * connection from them gets no username, password or pat.
     */
    public String getPassword() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getPat() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getChangesetFormat() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getFileAddedFormat() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getViewFormat() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getFileModifiedFormat() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getFileDeletedFormat() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getMergeRequestFormat() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public String getBranchLinkFormat() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }
   
    public String getMainBranch() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    /**
     * Logged at warn instead of debug, as are isRequireUserPat and both matching setters, so these
     * accesses show up even when debug logging is off.
     */
    public String getTagsFilter() {
        log.warn(String.format(MESSAGE, id));
        return null;
    }

    public Boolean isRequireUserPat() {
        log.warn(String.format(MESSAGE, id));
        return null;
    }

    public Boolean isDisabled() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean isHosted() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Date getInitDate() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean isCommitsValidationRequired() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean getSendCommitEmails() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean isSmartCommitsEnabled() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Integer getMaxMinsToCommitEmail() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean isGitViewerEnabled() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean isSourcesDiffViewEnabled() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public Boolean isGlobal() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    /**
     * Leaves the final id field untouched, so getID and getId keep returning the constructor
     * value.
     */
    public void setId(Integer id) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setRoot(final String root) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setOrigin(final String origin) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setSshKeyId(final Integer sshKeyId) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setDisplayName(final String displayName) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setRepositoryKey(final String repositoryKey) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setEnableFetches(final Boolean enableFetches) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setRevisionIndexing(final Boolean revisionIndexing) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setRevisionCacheSize(final Integer revisionCacheSize) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setWebLinkType(final String webLinkType) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setUsername(final String username) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setPassword(final String password) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setPat(final String pat) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setChangesetFormat(final String changesetFormat) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setFileAddedFormat(final String fileAddedFormat) {
        log.debug(String.format(MESSAGE, id));
    }  
    public void setViewFormat(final String viewFormat) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setFileModifiedFormat(final String fileModifiedFormat) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setFileDeletedFormat(final String fileDeletedFormat) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setMergeRequestFormat(final String mergeRequestFormat) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setBranchLinkFormat(final String branchLinkFormat) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setMainBranch(final String mainBranch) {
        log.debug(String.format(MESSAGE, id));
    }

    /**
     * Warn level, matching getTagsFilter.
     */
    public void setTagsFilter(final String tagsFilter) {
        log.warn(String.format(MESSAGE, id));
    }

    public void setRequireUserPat(final Boolean requireUserPat) {
        log.warn(String.format(MESSAGE, id));
    }

    public void setDisabled(final Boolean disabled) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setHosted(final Boolean hosted) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setSmartCommitsEnabled(final Boolean smartCommitsEnabled) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setGitViewerEnabled(final Boolean gitViewerEnabled) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setSourcesDiffViewEnabled(final Boolean sourcesDiffViewEnabled) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setGlobal(final Boolean global) {
        log.debug(String.format(MESSAGE, id));
    }  

    public void setInitDate(final Date initDate) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setCommitsValidationRequired(final Boolean commitsValidationRequired) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setSendCommitEmails(final Boolean commitEmails) {
        log.debug(String.format(MESSAGE, id));
    }

    public void setMaxMinsToCommitEmail(final Integer maxMinsToCommitEmail) {
        log.debug(String.format(MESSAGE, id));
    }

    /**
     * Null like the other string properties, so no GitLab query parameters reach any scan that
     * reads them.
     */
    public String getGitLabScanQueryParams() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public void setGitLabScanQueryParams(String queryParams) {
        log.debug(String.format(MESSAGE, id));
    }

    public String getTfsCollection() {
        log.debug(String.format(MESSAGE, id));
        return null;
    }

    public void setTfsCollection(final String tfsCollection) {
        log.debug(String.format(MESSAGE, id));
    }


    /**
     * Empty and not logged, so nothing is initialised for this instance.
     */
    public void init() {
    }

    /**
     * Only logs. No setter stored anything, so there is nothing to write, and values passed to the
     * setters are lost.
     */
    public void save() {
        log.debug(String.format(MESSAGE, id));
    }

    /**
     * Returns null without logging, so any method called on the result throws
     * NullPointerException.
     */
    public EntityManager getEntityManager() {
        return null;
    }

    /**
     * Null entity type, also unlogged, so code that inspects the entity class gets nothing to work
     * with.
     */
    public <X extends RawEntity<Integer>> Class<X> getEntityType() {
        return null;
    }

    /**
     * The listener is not kept. No setter changes state, so there would be no change to report
     * anyway.
     */
    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
    }

    /**
     * Nothing was registered, so there is nothing to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
    }
}
