/*
 * Keeps the plugin's global settings as typed values in one Jira property set, with a getter and
 * setter for each setting. The constructor builds the caching property set and then fills
 * defaults, writing a value only for keys that are still absent, so values already saved survive
 * restarts and upgrades. A few boolean settings have two defaults, chosen by whether this looks
 * like a fresh install or an upgrade, and that check must run before any other default is written.
 * Some setters pass values through helpers that turn null into false or 0, and the code-review
 * status ids are stored as one comma-joined string.
 */
package com.galdatix.jira.git.globalsettings;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.galdatix.jira.git.utils.JiraUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSettingsManager {

    /**
     * Entity name of the property set that holds every key below; changing it would leave stored
     * values under the old name and make the constructor write defaults afresh.
     */
    private static final String PROPERTIES_PREFIX = "jira.plugins.git.global.settings";

    private static final String PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB = "show_code_review_issue_tab";

    private static final String PROPKEY_SHOW_COMMITS_ISSUE_TAB = "show_commits_issue_tab";

    private static final String PROPKEY_SEND_COMMIT_NOTIFICATION_EMAILS = "send_commit_notification_emails";

    private static final String PROPKEY_SHOW_ROLLUP_ISSUE_TAB = "show_rollup_issue_tab";

    private static final String PROPKEY_ISSUE_TABS_SETTINGS_CONVERTED = "issue_tabs_settings_converted";

    /**
     * Besides holding its own flag, this key's presence is one of the two signs isFirstLaunched
     * uses to tell an upgrade from a fresh install.
     */
    private static final String PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE = "touch_issue_last_updated_date";

    private static final String PROPKEY_SHOW_TAGS = "show_tags";

    private static final String PROPKEY_ENABLED_CODE_COMMENTS = "enabled_code_comments";

    private static final String ENABLED_GIT_ACTIVITY_STREAM = "enabled_git_activity_stream";

    private static final String PROPKEY_ENABLED_BRANCH_CREATION = "enabled_branch_creation";
    private static final String PROPKEY_ENABLED_PULLREQ_CREATION = "enabled_pullreq_creation";

    private static final String PROPKEY_BRANCH_NAME_TEMPLATE = "branch_name_template";

    /**
     * Serves both as the stored default and as the fallback when setBranchNameTemplate receives
     * null or an empty string.
     */
    private static final String DEFAULT_BRANCH_NAME_TEMPLATE = "${issuekey}-${summary}";

    private static final String PROPKEY_EMAIL_REGEX_PATTERN = "email_regex_pattern";

    private static final String DEFAULT_EMAIL_REGEX_PATTERN = "";

    private static final String PROPKEY_ENABLED_JQL = "enabled_jql";

    private static final String REINDEX_JOB_RUN_INTERVAL_IN_MINS = "reindex_job_run_interval";

    private static final String MAX_OPEN_PACK_FILES_COUNT = "max_open_pack_files_count";

    private static final String GC_JOB_RUN_INTERVAL_IN_MINS = "gc_job_run_interval";

    private static final String GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS = "gc_job_and_revision_validation_run_interval";

    private static final String GC_JOB_MAX_LOOSE_OBJECTS_COUNT = "gc_job_max_loose_objects_count";

    private static final String GC_JOB_MAX_PACK_FILES_COUNT = "gc_job_max_pack_files_count";

    private static final String CODE_REVIEW_REQUIRED_RESOLVED_STATUS = "gc_code_review_required_resolved_status";

    private static final String CODE_REVIEW_REQUIRED_ISSUE_STATUSES_IDS = "gc_code_review_issue_statuses_ids";

    private static final String GIT_OPERATIONS_TIMEOUT = "git_operations_timeout";

    private static final String DIFF_SIZE_THRESHOLD = "diff_size_threshold";

    private static final String DIFF_ENCODING = "diff_encoding";
    
    private static final String PROPKEY_PROCESS_BINARIES_TYPE = "process_binaries_type";
    private static final String PROPKEY_FILELIST_TO_PROCESS = "files_to_process";
    
    /** Normal process of binary files */
    public static final int PROCESS_BINARIES_TYPE_KEEP_ALL = 0;
    /** Skip processing for files specified in the filelist */ 
    public static final int PROCESS_BINARIES_TYPE_REMOVE_SPECIFIED_BINARIES = 1;
    /** Process only files specified in the filelist, others will be skipped */
    public static final int PROCESS_BINARIES_TYPE_KEEP_ONLY_SPECIFIED_BINARIES = 2;

    /**
     * Default for the reindex job interval only; the other job intervals get their own literal
     * defaults in fillDefaults.
     */
    private static final int DEFAULT_RUN_INTERVAL_IN_MINS = 5;

    public static final int DEFAULT_MAX_OPEN_PACK_FILES_COUNT = 32;

    private static final int DEFAULT_MAX_LOOSE_OBJECTS_COUNT = 2000;

    private static final int DEFAULT_MAX_PACK_FILES_COUNT = 30;

    /**
     * Boolean settings whose default depends on install state: installDefault (true for every
     * constant) applies when isFirstLaunched is true, updateDefault (false for every constant)
     * otherwise, so an upgraded installation starts with these features off.
     */
    private enum DualDefaults {

        SEND_COMMIT_NOTIFICATION_EMAILS(PROPKEY_SEND_COMMIT_NOTIFICATION_EMAILS, true, false),
            ENABLE_GIT_ACTIVITY_STREAM(ENABLED_GIT_ACTIVITY_STREAM, true, false),
            SHOW_TAGS(PROPKEY_SHOW_TAGS, true, false),
            ENABLED_CODE_COMMENTS(PROPKEY_ENABLED_CODE_COMMENTS, true, false);

        private final String propertyKey;
        private final Object installDefault;
        private final Object updateDefault;

        DualDefaults(final String propertyKey, final Object installDefault, final Object updateDefault) {
            this.propertyKey = propertyKey;
            this.installDefault = installDefault;
            this.updateDefault = updateDefault;
        }
    }

    /**
     * Stored through convertSetToString like any other id set, so the default reads back through
     * convertStringToSet as an empty set.
     */
    private static final Set<Integer> DEFAULT_CODE_REVIEW_REQUIRED_STATUSES_IDS = Collections.emptySet();

    /**
     * The same separator is used for joining and for splitting; changing it would make previously
     * stored id strings parse wrongly.
     */
    private static final char COMMA_SEPARATOR = ',';

    /**
     * Entries are glob patterns separated by a comma and a space.
     */
    private static final String DEFAULT_FILELIST_TO_PROCESS = "*.mp3, *.mp4, *.mov, *.pdf, *.png, *.jpg, *.jpeg, *.webm, *.ogv, *.gif, *.mkv, *.zip, *.gz, *.bz2";

    private static final String DEFAULT_DIFF_ENCODING = "utf-8";

    private static final Logger log = LoggerFactory.getLogger(GlobalSettingsManager.class);

    private final JiraPropertySetFactory jiraPropertySetFactory;

    /**
     * Every getter and setter reads and writes through this one caching property set.
     */
    private final PropertySet propertySet;
    private final JiraUtils jiraUtils;

    public GlobalSettingsManager(JiraPropertySetFactory jiraPropertySetFactory, JiraUtils jiraUtils) {
        this.jiraPropertySetFactory = jiraPropertySetFactory;
        propertySet = jiraPropertySetFactory.buildCachingDefaultPropertySet(PROPERTIES_PREFIX, true);
        this.jiraUtils = jiraUtils;

        // Must run after propertySet and jiraPropertySetFactory are assigned, because the
        // first-launch check reads through both.
        fillDefaults();
    }

    public Boolean getShowCodeReviewIssueTab() {
        return propertySet.getBoolean(PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB);
    }

    public void setShowCodeReviewIssueTab(final Boolean value) {
        // The Boolean is unboxed for the primitive setter, so null here throws
        // NullPointerException; setters that go through setBooleanProperty store null as false
        // instead.
        propertySet.setBoolean(PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB, value);
    }

    public Boolean getShowCommitsIssueTab() {
        return propertySet.getBoolean(PROPKEY_SHOW_COMMITS_ISSUE_TAB);
    }

    public void setShowCommitsIssueTab(final Boolean value) {
        propertySet.setBoolean(PROPKEY_SHOW_COMMITS_ISSUE_TAB, value);
    }

    public boolean getSendCommitNotificationEmails() {
        return propertySet.getBoolean(PROPKEY_SEND_COMMIT_NOTIFICATION_EMAILS);
    }

    public void setSendCommitNotificationEmails(final Boolean value) {
        setBooleanProperty(PROPKEY_SEND_COMMIT_NOTIFICATION_EMAILS, value);
    }

    public Boolean getShowRollUpIssueTab() {
        return propertySet.getBoolean(PROPKEY_SHOW_ROLLUP_ISSUE_TAB);
    }

    public void setShowRollUpIssueTab(final Boolean value) {
        propertySet.setBoolean(PROPKEY_SHOW_ROLLUP_ISSUE_TAB, value);
    }

    public Boolean getIssueTabsSettingsConverted() {
        return propertySet.getBoolean(PROPKEY_ISSUE_TABS_SETTINGS_CONVERTED);
    }

    public void setIssueTabsSettingsConverted(final Boolean value) {
        propertySet.setBoolean(PROPKEY_ISSUE_TABS_SETTINGS_CONVERTED, value);
    }

    public Boolean getTouchIssueLastUpdatedDate() {
        return propertySet.getBoolean(PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE);
    }

    public void setTouchIssueLastUpdatedDate(final Boolean value) {
        setBooleanProperty(PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE, value);
    }

    public void setEnabledActivityStream(final Boolean value) {
        setBooleanProperty(ENABLED_GIT_ACTIVITY_STREAM, value);
    }

    public Boolean getEnabledActivityStream() {
        return propertySet.getBoolean(ENABLED_GIT_ACTIVITY_STREAM);
    }

    public void setEnabledBranchCreation(final Boolean value) {
        setBooleanProperty(PROPKEY_ENABLED_BRANCH_CREATION, value);
    }

    public Boolean getEnabledBranchCreation() {
        return propertySet.getBoolean(PROPKEY_ENABLED_BRANCH_CREATION);
    }

    public void setEnabledPullReqCreation(final Boolean value) {
        setBooleanProperty(PROPKEY_ENABLED_PULLREQ_CREATION, value);
    }

    public Boolean getEnabledPullReqCreation() {
        return propertySet.getBoolean(PROPKEY_ENABLED_PULLREQ_CREATION);
    }

    public void setBranchNameTemplate(String value) {
        // Null or empty input falls back to the default template, so this setter never stores an
        // empty template.
        if (StringUtils.isEmpty(value)) {
            value = DEFAULT_BRANCH_NAME_TEMPLATE;
        }
        propertySet.setString(PROPKEY_BRANCH_NAME_TEMPLATE, value);
    }

    public String getBranchNameTemplate() {
        return propertySet.getString(PROPKEY_BRANCH_NAME_TEMPLATE);
    }

    public void setEmailRegexPattern(String value) {
        if (StringUtils.isEmpty(value)) {
            value = DEFAULT_EMAIL_REGEX_PATTERN;
        }
        propertySet.setString(PROPKEY_EMAIL_REGEX_PATTERN, value);
    }

    public String getEmailRegexPattern() {
        return propertySet.getString(PROPKEY_EMAIL_REGEX_PATTERN);
    }

    public void setEnabledJql(final Boolean value) {
        setBooleanProperty(PROPKEY_ENABLED_JQL, value);
    }

    public Boolean getEnabledJql() {
        return propertySet.getBoolean(PROPKEY_ENABLED_JQL);
    }

    public Integer getReindexJobRunInterval() {
        return propertySet.getInt(REINDEX_JOB_RUN_INTERVAL_IN_MINS);
    }

    /**
     * The Integer is unboxed for setInt, so a null argument throws NullPointerException, which is
     * what the annotation rules out.
     */
    public void setReindexJobRunInterval(@Nonnull final Integer value) {
        propertySet.setInt(REINDEX_JOB_RUN_INTERVAL_IN_MINS, value);
    }

    public Integer getMaxOpenPackFilesCount() {
        return propertySet.getInt(MAX_OPEN_PACK_FILES_COUNT);
    }

    public void setMaxOpenPackFilesCount(@Nonnull final Integer value) {
        propertySet.setInt(MAX_OPEN_PACK_FILES_COUNT, value);
    }

    public Integer getGcAndRevisionValidationJobRunInterval() {
        return propertySet.getInt(GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS);
    }

    public void setGcAndRevisionValidationJobRunInterval(@Nonnull final Integer value) {
        propertySet.setInt(GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS, value);
    }

    public Integer getGcJobRunInterval() {
        return propertySet.getInt(GC_JOB_RUN_INTERVAL_IN_MINS);
    }

    public Integer getGcJobMaxLooseObjectsCount() {
        return propertySet.getInt(GC_JOB_MAX_LOOSE_OBJECTS_COUNT);
    }

    public void setGcJobMaxLooseObjectsCount(@Nonnull final Integer value) {
        propertySet.setInt(GC_JOB_MAX_LOOSE_OBJECTS_COUNT, value);
    }

    public Integer getGcJobMaxPackFilesCount() {
        return propertySet.getInt(GC_JOB_MAX_PACK_FILES_COUNT);
    }

    public void setGcJobMaxPackFilesCount(@Nonnull final Integer value) {
        propertySet.setInt(GC_JOB_MAX_PACK_FILES_COUNT, value);
    }

    public Boolean getCodeReviewRequiredResolvedStatus() {
        return propertySet.getBoolean(CODE_REVIEW_REQUIRED_RESOLVED_STATUS);
    }

    public void setCodeReviewRequiredResolvedStatus(final Boolean value) {
        setBooleanProperty(CODE_REVIEW_REQUIRED_RESOLVED_STATUS, value);
    }

    public Set<Integer> getCodeReviewRequiredIssueStatusesIds() {
        // The ids live in a single string, e.g. stored "3,10001" parses to {3, 10001}; a missing
        // key reads as an empty set.
        String statusesStr = propertySet.getString(CODE_REVIEW_REQUIRED_ISSUE_STATUSES_IDS);
        return convertStringToSet(statusesStr);
    }

    public void setCodeReviewRequiredIssueStatusesIds(@Nonnull final Set<Integer> statusesIds) {
        // Joined in the set's iteration order, e.g. {3, 10001} becomes "3,10001"; the order does
        // not matter because reading parses back into a set.
        String statusesStr = convertSetToString(statusesIds);
        propertySet.setString(CODE_REVIEW_REQUIRED_ISSUE_STATUSES_IDS, statusesStr);
    }

    public Boolean getShowTags() {
        return propertySet.getBoolean(PROPKEY_SHOW_TAGS);
    }

    public void setShowTags(final Boolean value) {
        setBooleanProperty(PROPKEY_SHOW_TAGS, value);
    }

    public Boolean getEnabledCodeComments() {
        // Returns false whenever jiraUtils reports code comments as hidden, whatever the stored
        // flag says, so the value read back can differ from what setEnabledCodeComments stored.
        return !jiraUtils.isCodeCommentsHidden() && propertySet.getBoolean(PROPKEY_ENABLED_CODE_COMMENTS);
    }

    public void setEnabledCodeComments(final Boolean value) {
        setBooleanProperty(PROPKEY_ENABLED_CODE_COMMENTS, value);
    }

    public Integer getDiffSizeThreshold() {
        return propertySet.getInt(DIFF_SIZE_THRESHOLD);
    }

    public void setDiffSizeThreshold(@Nonnull final Integer value) {
        propertySet.setInt(DIFF_SIZE_THRESHOLD, value);
    }

    public String getDiffEncoding() {
        return propertySet.getString(DIFF_ENCODING);
    }

    public void setDiffEncoding(String value) {
        // Null or empty input falls back to utf-8, so this setter never stores an empty encoding.
        if (StringUtils.isEmpty(value)) {
            value = DEFAULT_DIFF_ENCODING;
        }
        propertySet.setString(DIFF_ENCODING, value);
    }

    /**
     * Returns current binaries processing type,<br/>
     * {@link #PROCESS_BINARIES_TYPE_KEEP_ALL} - Normal process of all files, <br/>
     * {@link #PROCESS_BINARIES_TYPE_KEEP_ONLY_SPECIFIED_BINARIES} - Process only files, specified in the {@link #getFilelistToProcess()},<br/>
     * {@link #PROCESS_BINARIES_TYPE_REMOVE_SPECIFIED_BINARIES} - Skip processing for files, specified in the {@link #getFilelistToProcess()}
     * @return binaries processing type
     */
    public int getProcessBinariesType() {
        return propertySet.getInt(PROPKEY_PROCESS_BINARIES_TYPE);
    }
    
    /**
     * Sets current binaries processing type,<br/>
     * {@link #PROCESS_BINARIES_TYPE_KEEP_ALL} - Normal process of all files, <br/>
     * {@link #PROCESS_BINARIES_TYPE_KEEP_ONLY_SPECIFIED_BINARIES} - Process only files, specified in the {@link #getFilelistToProcess()},<br/>
     * {@link #PROCESS_BINARIES_TYPE_REMOVE_SPECIFIED_BINARIES} - Skip processing for files, specified in the {@link #getFilelistToProcess()}
     * @param value the processing type
     */
    public void setProcessBinariesType(final Integer value) {
        // A null argument is stored as 0, which equals PROCESS_BINARIES_TYPE_KEEP_ALL.
        setIntegerProperty(PROPKEY_PROCESS_BINARIES_TYPE, value);
    }
    
    /**
     * Returns default files list
     * @return default file list
     */
    public String getDefaultFilelistToProcess() {
        // Returns the constant, not the stored list, so the result stays the same after
        // setFilelistToProcess changes the stored value.
        return DEFAULT_FILELIST_TO_PROCESS;
    }
    
    /**
     * Returns current filelist to process 
     * @return current filelist as a string, delimited by comma ","
     */
    public String getFilelistToProcess() {
        return propertySet.getString(PROPKEY_FILELIST_TO_PROCESS);
    }

    /**
     * Sets new filelist to process 
     * @param value new file list, delimited by comma ","
     */
    public void setFilelistToProcess(final String value) {
        // Stored as given; unlike the template and encoding setters, null or empty input is not
        // replaced by the default.
        propertySet.setString(PROPKEY_FILELIST_TO_PROCESS, value);
    }

    public Integer getGitOperationsTimeout() {
        return propertySet.getInt(GIT_OPERATIONS_TIMEOUT);
    }

    public void setGitOperationsTimeout(@Nonnull final Integer value) {
        propertySet.setInt(GIT_OPERATIONS_TIMEOUT, value);
    }

    private void fillDefaults() {

        // Must come before the touch-issue default is written below: isFirstLaunched looks for
        // that key, so once it is written every later start counts as an upgrade.
        resolveAndSetAllDualDefaults(isFirstLaunched());

        // Each call below writes its default only when the key is absent, so repeated construction
        // never overwrites saved values.
        resolveValueAndSet(PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE, true);
        resolveValueAndSet(PROPKEY_SHOW_CODE_REVIEW_ISSUE_TAB, true);
        resolveValueAndSet(PROPKEY_SHOW_COMMITS_ISSUE_TAB, true);
        resolveValueAndSet(PROPKEY_SHOW_ROLLUP_ISSUE_TAB, true);
        // Starts as false so IssueTabsSettingsConverter performs its one-time conversion; it sets
        // the flag to true when done.
        resolveValueAndSet(PROPKEY_ISSUE_TABS_SETTINGS_CONVERTED, false);
        resolveValueAndSet(ENABLED_GIT_ACTIVITY_STREAM, true);
        resolveValueAndSet(PROPKEY_ENABLED_BRANCH_CREATION, true);
        resolveValueAndSet(PROPKEY_ENABLED_PULLREQ_CREATION, true);
        resolveValueAndSet(PROPKEY_BRANCH_NAME_TEMPLATE, DEFAULT_BRANCH_NAME_TEMPLATE);
        resolveValueAndSet(PROPKEY_EMAIL_REGEX_PATTERN, DEFAULT_EMAIL_REGEX_PATTERN);
        resolveValueAndSet(PROPKEY_ENABLED_JQL, true);
        resolveValueAndSet(REINDEX_JOB_RUN_INTERVAL_IN_MINS, DEFAULT_RUN_INTERVAL_IN_MINS);
        resolveValueAndSet(MAX_OPEN_PACK_FILES_COUNT, DEFAULT_MAX_OPEN_PACK_FILES_COUNT);
        resolveValueAndSet(GC_JOB_RUN_AND_REVISION_VALIDATION_INTERVAL_IN_MINS, 1440);
        resolveValueAndSet(GC_JOB_MAX_LOOSE_OBJECTS_COUNT, DEFAULT_MAX_LOOSE_OBJECTS_COUNT);
        resolveValueAndSet(GC_JOB_MAX_PACK_FILES_COUNT, DEFAULT_MAX_PACK_FILES_COUNT);
        resolveValueAndSet(CODE_REVIEW_REQUIRED_RESOLVED_STATUS, true);
        resolveValueAndSet(CODE_REVIEW_REQUIRED_ISSUE_STATUSES_IDS, convertSetToString(DEFAULT_CODE_REVIEW_REQUIRED_STATUSES_IDS));
        resolveValueAndSet(DIFF_SIZE_THRESHOLD, 4096);
        resolveValueAndSet(DIFF_ENCODING, DEFAULT_DIFF_ENCODING);
        // 0 is PROCESS_BINARIES_TYPE_KEEP_ALL, so by default no file is skipped.
        resolveValueAndSet(PROPKEY_PROCESS_BINARIES_TYPE, 0);
        resolveValueAndSet(PROPKEY_FILELIST_TO_PROCESS, DEFAULT_FILELIST_TO_PROCESS);
        resolveValueAndSet(GIT_OPERATIONS_TIMEOUT, 60);
    }

    private String convertSetToString(Set<Integer> set) {
        // Elements are joined with only a comma and no spaces, which convertStringToSet relies on
        // because it parses tokens without trimming.
        return StringUtils.join(set, COMMA_SEPARATOR);
    }

    private Set<Integer> convertStringToSet(final String value) {

        // A null string means the key is missing; the empty set returned here is immutable, unlike
        // the HashSet built below.
        if (value == null) {
            return Collections.emptySet();
        }

        // StringUtils.split treats adjacent separators as one and drops empty tokens, so "3,,7"
        // gives ["3", "7"] and an empty string gives no tokens.
        String[] statusesIds = StringUtils.split(value, COMMA_SEPARATOR);
        Set<Integer> res = new HashSet<Integer>();
        // Parsing stops at the first token that is not an integer; ids parsed before it are kept
        // and later ones are dropped, e.g. "3,x,7" gives {3}, and because tokens are not trimmed
        // "3, 7" also gives {3}.
        try {
            for (String statusId : statusesIds) {
                res.add(Integer.parseInt(statusId));
            }
        } catch (NumberFormatException ex) {
            log.error("Issue status id isn't a number", ex);
        }

        return res;
    }

    private void resolveValueAndSet(final String fieldName, final Object defaultValue) {
        // An existing key is never overwritten, whatever its stored value or type.
        if (propertySet.exists(fieldName)) {
            return;
        }
        // setAsActualType picks the storage type from the default's class, so Boolean, Integer and
        // String defaults are read back by getBoolean, getInt and getString respectively.
        propertySet.setAsActualType(fieldName, defaultValue);
    }

    private void resolveValueAndSet(final boolean firstLaunch, final DualDefaults defaults) {
        // For example, SHOW_TAGS on a fresh install stores true, on an upgrade false, and on any
        // later start nothing because the key already exists.
        resolveValueAndSet(defaults.propertyKey, firstLaunch ? defaults.installDefault : defaults.updateDefault);
    }

    private void resolveAndSetAllDualDefaults(final boolean firstLaunch) {
        for (DualDefaults value : DualDefaults.values()) {
            resolveValueAndSet(firstLaunch, value);
        }
    }

    private boolean isFirstLaunched() {
        // A fresh install needs both signs to be absent: no touch-issue key in this settings set
        // and no repo-id key in the plugin-wide set; either one selects the update defaults.
        return !propertySet.exists(PROPKEY_TOUCH_ISSUE_LAST_UPDATED_DATE) && !isInstalledBeforeMigration2_6_12();
    }

    private boolean isInstalledBeforeMigration2_6_12() {
        // A separate entity from PROPERTIES_PREFIX, read only to detect data left by an earlier
        // installation.
        PropertySet pluginProperties = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git", true);
        return pluginProperties.exists("last.repo.id");
    }

    private void setIntegerProperty(final String key, final Integer value) {
        // Maps null to 0 before unboxing, so this path cannot throw on a null argument.
        propertySet.setInt(key, value == null ? 0 : value);
    }

    private void setBooleanProperty(final String key, final Boolean value) {
        // BooleanUtils.isTrue maps null to false, so null input is stored as false rather than
        // throwing.
        propertySet.setBoolean(key, BooleanUtils.isTrue(value));
    }
}
