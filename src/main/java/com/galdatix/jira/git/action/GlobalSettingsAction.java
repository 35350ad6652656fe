/*
 * Backs the admin page for the plugin's global Git settings. doDefault copies the stored global
 * values and per-project tab lists from the settings managers into this action's fields so the
 * page can show them. doExecute handles a submitted form: on a POST that passes the permission
 * check and validation(), it writes every field back to the managers. It then reschedules the
 * background jobs, fires a configuration event and resizes the JGit window cache. The public
 * getters and setters carry values between the page and these fields, and the code-review fields
 * are only read or written when the code-review feature is enabled.
 */
package com.galdatix.jira.git.action;

import com.atlassian.jira.bc.config.ConstantsService;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.common.git.blobmanagement.JGitAspects;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.cluster.event.Event;
import com.galdatix.jira.git.cluster.event.EventServiceFactory;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.globalsettings.ProjectSettingsField;
import com.galdatix.jira.git.globalsettings.ProjectSettingsManager;
import com.galdatix.jira.git.jobs.JobScheduler;
import com.galdatix.jira.git.utils.JGitUtils;
import com.galdatix.jira.git.utils.JiraUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.PropertyException;

import org.apache.commons.lang3.StringUtils;

public class GlobalSettingsAction extends BaseGitActionSupport {

    private final ProjectSettingsManager projectSettingsManager;
    private final ProjectManager projectManager;
    private final ConstantsService statusService;
    private final GlobalSettingsManager globalSettingsManager;
    private final ReviewManager reviewManager;
    private final EventServiceFactory eventServiceFactory;
    private final JiraUtils jiraUtils;
    private final JobScheduler jobScheduler;

    /**
     * Lazily filled caches: getProjects and getStatuses load these on first use and reuse them for
     * the rest of this action's life.
     */
    private List<Project> projects;
    private Collection<Status> statuses;
    /**
     * Wrapper types let a setting be null when nothing was loaded or submitted; validation()
     * rejects null for the numeric fields, but the Boolean fields are handed to the managers as
     * they are.
     */
    private Boolean showCodeReviewTab;
    private Boolean showCommitsTab;
    private Boolean showRollupTab;
    private Boolean touchIssueLastUpdatedDate;
    private Boolean sendCommitNotificationEmails;
    private Boolean codeReviewNeedsResolvedStatus;
    private Boolean enableGitActivityStream;
    private Boolean enableBranchCreation;
    private Boolean enablePullReqCreation;
    private String branchNameTemplate;
    private String emailRegexPattern;
    private Boolean enableJql;
    private Boolean showTags;
    private Boolean enabledCodeComments;
    private Integer reindexJobRunIntervalInMins;
    private Integer maxOpenPackFilesCount;
    private Integer gcAndRevisionValidationJobRunIntervalInMins;
    private Integer gcJobMaxLooseObjectsCount;
    private Integer gcJobMaxPackFilesCount;
    private Integer diffSizeThreshold;
    private String diffEncoding;
    private Integer processBinariesType;
    private Boolean keepOnlySpecifiedBinaries;
    private String filelistToProcess;
    private Integer gitOperationsTimeoutInSeconds;

    /**
     * Start as empty immutable sets so the getters and array views work before doDefault or any
     * setter runs; every setter replaces the field with a new HashSet rather than changing it in
     * place.
     */
    private Set<Long> codeReviewProjectsIds = Collections.emptySet();
    private Set<Long> commitsProjectsIds = Collections.emptySet();
    private Set<Long> rollupProjectsIds = Collections.emptySet();

    /**
     * Issue status ids for the code-review rule; doExecute empties this set whenever a resolved
     * status is required.
     */
    private Set<Integer> codeReviewNeedsIssueStatusesIds = Collections.emptySet();

    /**
     * Becomes true only at the end of a successful save in doExecute, and isUpdated exposes it to
     * the page.
     */
    private boolean updated;

    /**
     * The license manager, permission manager, build properties and plugin accessor go to the base
     * class; getStatuses later reads gitPluginPermissionManager through the base class.
     */
    public GlobalSettingsAction(PluginLicenseManager licenseManager,
                                GitPluginPermissionManager gitPluginPermissionManager,
                                ProjectSettingsManager projectSettingsManager,
                                ProjectManager projectManager,
                                ConstantsService statusService,
                                GlobalSettingsManager globalSettingsManager,
                                BuildProperties buildProperties,
                                JobScheduler jobScheduler,
                                ReviewManager reviewManager,
                                EventServiceFactory eventServiceFactory,
                                PluginAccessor pluginAccessor,
                                JiraUtils jiraUtils) {
        super(licenseManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
        this.projectSettingsManager = projectSettingsManager;
        this.projectManager = projectManager;
        this.statusService = statusService;
        this.globalSettingsManager = globalSettingsManager;
        this.jobScheduler = jobScheduler;
        this.reviewManager = reviewManager;
        this.eventServiceFactory = eventServiceFactory;
        this.jiraUtils = jiraUtils;
    }

    @Override
    public String doDefault() {
        // The base check returns "input" when the page may be shown; any other result is passed
        // back unchanged and no settings are loaded.
        String baseValidationRes = super.doDefault();
        if (!"input".equals(baseValidationRes)) {
            return baseValidationRes;
        }
        // The manager's project id collections are copied into new HashSets by the private
        // setters.
        setCommitsProjectsIds(projectSettingsManager.getProjectsIdsForBooleanField(ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB));
        setRollupProjectsIds(projectSettingsManager.getProjectsIdsForBooleanField(ProjectSettingsField.SHOW_ROLL_UP_ISSUE_TAB));

        showCommitsTab = globalSettingsManager.getShowCommitsIssueTab();
        showRollupTab = globalSettingsManager.getShowRollUpIssueTab();
        touchIssueLastUpdatedDate = globalSettingsManager.getTouchIssueLastUpdatedDate();
        sendCommitNotificationEmails = globalSettingsManager.getSendCommitNotificationEmails();
        reindexJobRunIntervalInMins = globalSettingsManager.getReindexJobRunInterval();
        maxOpenPackFilesCount = globalSettingsManager.getMaxOpenPackFilesCount();
        gcAndRevisionValidationJobRunIntervalInMins = globalSettingsManager.getGcAndRevisionValidationJobRunInterval();
        gcJobMaxLooseObjectsCount = globalSettingsManager.getGcJobMaxLooseObjectsCount();
        gcJobMaxPackFilesCount = globalSettingsManager.getGcJobMaxPackFilesCount();
        enableGitActivityStream = globalSettingsManager.getEnabledActivityStream();
        enableBranchCreation = globalSettingsManager.getEnabledBranchCreation();
        enablePullReqCreation = globalSettingsManager.getEnabledPullReqCreation();
        branchNameTemplate = globalSettingsManager.getBranchNameTemplate();
        emailRegexPattern = globalSettingsManager.getEmailRegexPattern();
        enableJql = globalSettingsManager.getEnabledJql();
        showTags = globalSettingsManager.getShowTags();
        enabledCodeComments = globalSettingsManager.getEnabledCodeComments();
        diffSizeThreshold = globalSettingsManager.getDiffSizeThreshold();
        diffEncoding = globalSettingsManager.getDiffEncoding();
        processBinariesType = globalSettingsManager.getProcessBinariesType();
        filelistToProcess = globalSettingsManager.getFilelistToProcess();
        gitOperationsTimeoutInSeconds = globalSettingsManager.getGitOperationsTimeout();

        // With the feature off, the code-review fields stay null and the project set stays empty.
        if (isCodeReviewFeatureEnabled()) {
            setCodeReviewProjectsIds(projectSettingsManager.getProjectsIdsForBooleanField(ProjectSettingsField.SHOW_CODE_REVIEW_ISSUE_TAB));
            showCodeReviewTab = globalSettingsManager.getShowCodeReviewIssueTab();
            codeReviewNeedsResolvedStatus = globalSettingsManager.getCodeReviewRequiredResolvedStatus();
            codeReviewNeedsIssueStatusesIds = globalSettingsManager.getCodeReviewRequiredIssueStatusesIds();
        }
        // Returns "success" rather than the base class's "input" once the fields are loaded.
        return "success";
    }

    @Override
    public String doExecute() throws Exception {
        // A GET or any other non-POST request only reloads and shows the stored values, so nothing
        // is written without a POST.
        if (!isPost()) {
            return doDefault();
        }

        // The permission check runs before validation, so a user without rights gets
        // "permissionviolation" and no field messages.
        if (!hasPermissions()) {
            return "permissionviolation";
        }

        // Any validation error returns before the first manager setter, so a rejected form leaves
        // every stored setting unchanged.
        if (!validation()) {
            return "error";
        }

        globalSettingsManager.setShowCommitsIssueTab(showCommitsTab);
        globalSettingsManager.setShowRollUpIssueTab(showRollupTab);
        globalSettingsManager.setTouchIssueLastUpdatedDate(touchIssueLastUpdatedDate);
        globalSettingsManager.setSendCommitNotificationEmails(sendCommitNotificationEmails);
        globalSettingsManager.setEnabledActivityStream(enableGitActivityStream);
        globalSettingsManager.setEnabledBranchCreation(enableBranchCreation);
        globalSettingsManager.setEnabledPullReqCreation(enablePullReqCreation);
        globalSettingsManager.setBranchNameTemplate(branchNameTemplate);
        globalSettingsManager.setEmailRegexPattern(emailRegexPattern);
        globalSettingsManager.setEnabledJql(enableJql);
        globalSettingsManager.setShowTags(showTags);
        globalSettingsManager.setEnabledCodeComments(enabledCodeComments);

        globalSettingsManager.setReindexJobRunInterval(reindexJobRunIntervalInMins);
        globalSettingsManager.setMaxOpenPackFilesCount(maxOpenPackFilesCount);
        globalSettingsManager.setGcAndRevisionValidationJobRunInterval(gcAndRevisionValidationJobRunIntervalInMins);
        globalSettingsManager.setGcJobMaxLooseObjectsCount(gcJobMaxLooseObjectsCount);
        globalSettingsManager.setGcJobMaxPackFilesCount(gcJobMaxPackFilesCount);
        globalSettingsManager.setDiffSizeThreshold(diffSizeThreshold);
        globalSettingsManager.setDiffEncoding(diffEncoding);
        // Objects.equals compares the stored and submitted types without failing on null. Only on
        // a change is the new type stored and JGitAspects.active switched: stored 0 and submitted
        // 2 gives active true, stored 2 and submitted 0 gives false, and an unchanged value leaves
        // active as it is.
        if (!Objects.equals(globalSettingsManager.getProcessBinariesType(), processBinariesType)) {
            globalSettingsManager.setProcessBinariesType(processBinariesType);
            JGitAspects.active.set(processBinariesType != 0);
        }
        globalSettingsManager.setFilelistToProcess(filelistToProcess);
        globalSettingsManager.setGitOperationsTimeout(gitOperationsTimeoutInSeconds);

        // The per-project tab sets are replaced wholesale, so a project left out of the submitted
        // ids is no longer listed for that tab.
        projectSettingsManager.setProjectsForBooleanField(ProjectSettingsField.SHOW_COMMITS_ISSUE_TAB, commitsProjectsIds);
        projectSettingsManager.setProjectsForBooleanField(ProjectSettingsField.SHOW_ROLL_UP_ISSUE_TAB, rollupProjectsIds);

        if (isCodeReviewFeatureEnabled()) {
            globalSettingsManager.setShowCodeReviewIssueTab(showCodeReviewTab);
            projectSettingsManager.setProjectsForBooleanField(ProjectSettingsField.SHOW_CODE_REVIEW_ISSUE_TAB, codeReviewProjectsIds);
            // The getter turns a null flag into false, so this test cannot fail on unboxing. When
            // a resolved status is required, any chosen statuses are dropped, so the stored list
            // ends up empty.
            if (this.getCodeReviewNeedsResolvedStatus()) {
                codeReviewNeedsIssueStatusesIds = Collections.EMPTY_SET;
            }
            globalSettingsManager.setCodeReviewRequiredResolvedStatus(codeReviewNeedsResolvedStatus);
            globalSettingsManager.setCodeReviewRequiredIssueStatusesIds(codeReviewNeedsIssueStatusesIds);
            // Runs only after both code-review rules have been stored.
            reviewManager.closeRequestsIfRequired();
        }

        // These follow-up steps run after every setting has been stored; the window cache is sized
        // from the newly saved maxOpenPackFilesCount.
        jobScheduler.scheduleJobs();
        eventServiceFactory.getService().fireEvent(Event.configuration());
        JGitUtils.setupJGitWindowCache(maxOpenPackFilesCount);

        this.updated = true;

        return "success";
    }

    /**
     * Compares the HTTP method name exactly and case-sensitively with "POST".
     */
    boolean isPost() {
        return "POST".equals(request.getMethod());
    }

    /**
     * Collects every problem instead of stopping at the first, so the page can show all messages
     * together. The result is true only when the action's error list is empty, which also counts
     * messages added before this call.
     */
    boolean validation() {
        // Each required integer setting follows the same pattern: null adds the "required"
        // message, below 1 adds the minimum-value message, and the else-if keeps it to one message
        // per field. For example 0 gives only the minimum-value message.
        if (reindexJobRunIntervalInMins == null) {
            addErrorMessage(getText("git.globalsettings.reindex.interval.error.required"));
        } else if (reindexJobRunIntervalInMins < 1) {
            addErrorMessage(getText("git.globalsettings.reindex.interval.error.minvalue"));
        }
        if (maxOpenPackFilesCount == null) {
            addErrorMessage(getText("git.globalsettings.repositories.max.open.packs.error.required"));
        } else if (maxOpenPackFilesCount < 1) {
            addErrorMessage(getText("git.globalsettings.repositories.max.open.packs.error.minvalue"));
        }
        if (gcAndRevisionValidationJobRunIntervalInMins == null) {
            addErrorMessage(getText("git.globalsettings.gc.and.validation.interval.error.required"));
        } else if (gcAndRevisionValidationJobRunIntervalInMins < 1) {
            addErrorMessage(getText("git.globalsettings.gc.and.validation.interval.error.minvalue"));
        }
        if (gcJobMaxLooseObjectsCount == null) {
            addErrorMessage(getText("git.globalsettings.gc.looseobjects.error.required"));
        } else if (gcJobMaxLooseObjectsCount < 1) {
            addErrorMessage(getText("git.globalsettings.gc.looseobjects.error.minvalue"));
        }
        if (gcJobMaxPackFilesCount == null) {
            addErrorMessage(getText("git.globalsettings.gc.packfiles.error.required"));
        } else if (gcJobMaxPackFilesCount < 1) {
            addErrorMessage(getText("git.globalsettings.gc.packfiles.error.minvalue"));
        }
        if (diffSizeThreshold == null) {
            addErrorMessage(getText("git.globalsettings.diff.sizethreshold.error.required"));
        } else if (diffSizeThreshold < 1) {
            addErrorMessage(getText("git.globalsettings.diff.sizethreshold.invalid"));
        }
        // isEmpty rejects null and "", but a template made only of spaces passes here.
        if (StringUtils.isEmpty(branchNameTemplate)) {
            addErrorMessage(getText("git.globalsettings.integration.branch-name-template.error.required"));
        }
        // The sample text does not matter: getBytes throws UnsupportedEncodingException when the
        // charset name is unknown, for example "UTF-99". A null encoding skips the check.
        if (diffEncoding != null) {
            try {
                "Hello World".getBytes(diffEncoding);
            } catch (UnsupportedEncodingException e) {
                addErrorMessage(getText("git.globalsettings.diff.encoding.invalid"));
            }
        }
        if (gitOperationsTimeoutInSeconds == null) {
            addErrorMessage(getText("git.globalsettings.git.operations.timeout.error.required"));
        } else if (gitOperationsTimeoutInSeconds < 1) {
            addErrorMessage(getText("git.globalsettings.git.operations.timeout.error.minvalue"));
        }
        // The getter maps a missing flag to false, so an unset checkbox with no statuses chosen is
        // rejected: without a resolved-status rule at least one issue status must be picked.
        if (this.isCodeReviewFeatureEnabled() && Boolean.FALSE.equals(getCodeReviewNeedsResolvedStatus()) && codeReviewNeedsIssueStatusesIds.isEmpty()) {
            addErrorMessage(getText("git.globalsettings.code.review.issue.statuses.error"));
        }
        // Any non-zero binaries type needs a file list, and isBlank also rejects whitespace-only
        // text.
        if (getProcessBinariesType() != 0 && StringUtils.isBlank(this.getFilelistToProcess())) {
            addErrorMessage(getText("git.globalsettings.binaries.list.error"));
        }
        // Both text settings are capped at 255 characters.
        if (branchNameTemplate != null && branchNameTemplate.length() > 255) {
            addErrorMessage(getText("git.globalsettings.branchNameTemplate.error.length"));
        }
        // The else-if means a pattern over 255 characters is reported for its length only and is
        // never compiled.
        if (emailRegexPattern != null && emailRegexPattern.length() > 255) {
            addErrorMessage(getText("git.globalsettings.emailRegexPattern.error.length"));
        } else if (emailRegexPattern != null && !isValidRegexp(emailRegexPattern)) {
            addErrorMessage(getText("git.globalsettings.emailRegexPattern.error.wrong-regexp"));
        }

        return getErrorMessages().isEmpty();
    }

    /**
     * Compiles the pattern only to learn whether its syntax is valid; only PatternSyntaxException
     * is caught, and an empty pattern compiles and counts as valid.
     */
    private boolean isValidRegexp(String regexp) {
        try {
            Pattern.compile(regexp);
            return true;
        } catch (PatternSyntaxException ex) {
            return false;
        }
    }

    public void setShowCodeReviewTab(Boolean value) throws PropertyException {
        showCodeReviewTab = value;
    }

    public Boolean getShowCodeReviewTab() {
        return showCodeReviewTab;
    }

    public void setShowCommitsTab(Boolean value) throws PropertyException {
        showCommitsTab = value;
    }

    public Boolean getShowCommitsTab() {
        return showCommitsTab;
    }

    public Boolean getShowRollupTab() {
        return showRollupTab;
    }

    public void setShowRollupTab(final Boolean showRollupTab) {
        this.showRollupTab = showRollupTab;
    }

    public List<Project> getProjects() {
        if (projects == null) {
            projects = projectManager.getProjectObjects();
        }
        return projects;
    }

    /**
     * Statuses are fetched for the current user, and only the service outcome's returned value is
     * kept and cached.
     */
    public Collection<Status> getStatuses() {
        if (statuses == null) {
            ApplicationUser currentUser = gitPluginPermissionManager.getCurrentUser();
            statuses = statusService.getAllStatuses(currentUser).getReturnedValue();
        }
        return statuses;
    }

    public Collection<Long> getCodeReviewProjectsIds() {
        return codeReviewProjectsIds;
    }

    /**
     * The array getters and setters are another view of the same set: duplicates in a submitted
     * array collapse to one id and the array order is lost.
     */
    public Long[] getCodeReviewProjectsIdsArr() {
        return codeReviewProjectsIds.toArray(new Long[codeReviewProjectsIds.size()]);
    }

    public void setCodeReviewProjectsIdsArr(Long[] codeReviewProjectsIdsArr) {
        this.codeReviewProjectsIds = new HashSet<>(Arrays.asList(codeReviewProjectsIdsArr));
    }

    public Collection<Long> getCommitsProjectsIds() {
        return commitsProjectsIds;
    }

    public Long[] getCommitsProjectsIdsArr() {
        return commitsProjectsIds.toArray(new Long[commitsProjectsIds.size()]);
    }

    public void setCommitsProjectsIdsArr(Long[] commitsProjectsIdsArr) {
        this.commitsProjectsIds = new HashSet<>(Arrays.asList(commitsProjectsIdsArr));
    }

    public Collection<Long> getRollupProjectsIds() {
        return rollupProjectsIds;
    }

    public Long[] getRollupProjectsIdsArr() {
        return rollupProjectsIds.toArray(new Long[rollupProjectsIds.size()]);
    }

    public void setRollupProjectsIdsArr(Long[] rollupProjectsIdsArr) {
        this.rollupProjectsIds = new HashSet<>(Arrays.asList(rollupProjectsIdsArr));
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * These private setters, used by doDefault, copy the manager's collection into a new HashSet.
     */
    private void setCodeReviewProjectsIds(Collection<Long> projectsIds) {
        this.codeReviewProjectsIds = new HashSet<>(projectsIds);
    }

    private void setCommitsProjectsIds(Collection<Long> projectsIds) {
        this.commitsProjectsIds = new HashSet<>(projectsIds);
    }

    private void setRollupProjectsIds(Collection<Long> projectsIds) {
        this.rollupProjectsIds = new HashSet<>(projectsIds);
    }

    public Boolean getTouchIssueLastUpdatedDate() {
        return touchIssueLastUpdatedDate;
    }

    public void setTouchIssueLastUpdatedDate(Boolean touchIssueLastUpdatedDate) {
        this.touchIssueLastUpdatedDate = touchIssueLastUpdatedDate;
    }

    public Boolean getSendCommitNotificationEmails() {
        return sendCommitNotificationEmails;
    }

    public void setSendCommitNotificationEmails(Boolean sendCommitNotificationEmails) {
        this.sendCommitNotificationEmails = sendCommitNotificationEmails;
    }

    /**
     * Lazily replaces null with false and stores it, so after the first call the field itself is
     * never null; doExecute relies on this before it saves the flag.
     */
    public Boolean getCodeReviewNeedsResolvedStatus() {
        if (codeReviewNeedsResolvedStatus == null) {
            codeReviewNeedsResolvedStatus = false;
        }
        return codeReviewNeedsResolvedStatus;
    }

    public void setCodeReviewNeedsResolvedStatus(Boolean codeReviewNeedsResolvedStatus) {
        this.codeReviewNeedsResolvedStatus = codeReviewNeedsResolvedStatus;
    }

    public Boolean getEnableGitActivityStream() {
        return enableGitActivityStream;
    }

    public void setEnableGitActivityStream(Boolean enableGitActivityStream) {
        this.enableGitActivityStream = enableGitActivityStream;
    }

    public Boolean getEnableBranchCreation() {
        return enableBranchCreation;
    }

    public void setEnableBranchCreation(Boolean enableBranchCreation) {
        this.enableBranchCreation = enableBranchCreation;
    }

    public Boolean getEnablePullReqCreation() {
        return enablePullReqCreation;
    }

    public void setEnablePullReqCreation(Boolean enablePullReqCreation) {
        this.enablePullReqCreation = enablePullReqCreation;
    }

    public String getBranchNameTemplate() { return branchNameTemplate; }

    public void setBranchNameTemplate(String branchNameTemplate) {
        this.branchNameTemplate = branchNameTemplate;
    }

    public String getEmailRegexPattern() {
        return emailRegexPattern;
    }

    public void setEmailRegexPattern(String emailRegexPattern) {
        this.emailRegexPattern = emailRegexPattern;
    }

    public Boolean getEnableJql() {
        return enableJql;
    }

    public void setEnableJql(Boolean enableJql) {
        this.enableJql = enableJql;
    }

    public Boolean getShowTags() {
        return showTags;
    }

    public void setShowTags(Boolean showTags) {
        this.showTags = showTags;
    }

    public Boolean getEnabledCodeComments() {
        return enabledCodeComments;
    }

    public void setEnabledCodeComments(Boolean enabledCodeComments) {
        this.enabledCodeComments = enabledCodeComments;
    }

    /**
     * Builds a new list of the ids as strings on each call, in the set's iteration order, which
     * HashSet does not fix.
     */
    public Collection<String> getCodeReviewNeedsIssueStatuses() {
        Collection<String> res = new ArrayList<>();
        for(Integer statusId: codeReviewNeedsIssueStatusesIds) {
            res.add(statusId.toString());
        }
        return res;
    }

    /**
     * This setter and setMappedIssueStatusesIdsArr both replace the same set, so whichever runs
     * last decides the submitted statuses.
     */
    public void setCodeReviewNeedsIssueStatuses(Collection<Integer> codeReviewNeedsIssueStatuses) {
        this.codeReviewNeedsIssueStatusesIds = new HashSet<>(codeReviewNeedsIssueStatuses);
    }

    /**
     * Array form of the same status ids that getCodeReviewNeedsIssueStatuses returns as strings.
     */
    public Integer[] getMappedIssueStatusesIdsArr() {
        return codeReviewNeedsIssueStatusesIds.toArray(new Integer[codeReviewNeedsIssueStatusesIds.size()]);
    }

    public void setMappedIssueStatusesIdsArr(Integer[] mappedIssueStatusesIdsArr) {
        this.codeReviewNeedsIssueStatusesIds = new HashSet<>(Arrays.asList(mappedIssueStatusesIdsArr));
    }

    public Integer getReindexJobRunIntervalInMins() {
        return reindexJobRunIntervalInMins;
    }

    public void setReindexJobRunIntervalInMins(Integer reindexJobRunIntervalInMins) {
        this.reindexJobRunIntervalInMins = reindexJobRunIntervalInMins;
    }

    public Integer getMaxOpenPackFilesCount() {
        return maxOpenPackFilesCount;
    }

    public void setMaxOpenPackFilesCount(Integer maxOpenPackFilesCount) {
        this.maxOpenPackFilesCount = maxOpenPackFilesCount;
    }

    public Integer getGcAndRevisionValidationJobRunIntervalInMins() {
        return gcAndRevisionValidationJobRunIntervalInMins;
    }

    public void setGcAndRevisionValidationJobRunIntervalInMins(Integer gcAndRevisionValidationJobRunIntervalInMins) {
        this.gcAndRevisionValidationJobRunIntervalInMins = gcAndRevisionValidationJobRunIntervalInMins;
    }

    public Integer getGcJobMaxLooseObjectsCount() {
        return gcJobMaxLooseObjectsCount;
    }

    public void setGcJobMaxLooseObjectsCount(Integer gcJobMaxLooseObjectsCount) {
        this.gcJobMaxLooseObjectsCount = gcJobMaxLooseObjectsCount;
    }

    public Integer getGcJobMaxPackFilesCount() {
        return gcJobMaxPackFilesCount;
    }

    public void setGcJobMaxPackFilesCount(Integer gcJobMaxPackFilesCount) {
        this.gcJobMaxPackFilesCount = gcJobMaxPackFilesCount;
    }

    public Integer getDiffSizeThreshold() {
        return diffSizeThreshold;
    }

    public void setDiffSizeThreshold(Integer diffSizeThreshold) {
        this.diffSizeThreshold = diffSizeThreshold;
    }

    public String getDiffEncoding() {
        return diffEncoding;
    }

    public void setDiffEncoding(String diffEncoding) {
        this.diffEncoding = diffEncoding;
    }

    public Integer getProcessBinariesType() {
        return processBinariesType;
    }

    public void setProcessBinariesType(Integer processBinariesType) {
        this.processBinariesType = processBinariesType;
    }

    /**
     * Falls back to the manager's default list when the field is null or "", while
     * getFilelistToProcess returns the raw value that validation() and doExecute use.
     */
    public String getNonEmptyFilelistToProcess() {
        return StringUtils.isEmpty(filelistToProcess) ? globalSettingsManager.getDefaultFilelistToProcess() : filelistToProcess;
    }

    public String getFilelistToProcess() {
        return filelistToProcess;
    }

    public void setFilelistToProcess(String filelistToProcess) {
        this.filelistToProcess = filelistToProcess;
    }

    /**
     * Delegates to JiraUtils and is not cached, so each call asks again.
     */
    public boolean isCodeCommentsHidden() {
        return jiraUtils.isCodeCommentsHidden();
    }

    public Integer getGitOperationsTimeoutInSeconds() {
        return gitOperationsTimeoutInSeconds;
    }

    public void setGitOperationsTimeoutInSeconds(Integer gitOperationsTimeoutInSeconds) {
        this.gitOperationsTimeoutInSeconds = gitOperationsTimeoutInSeconds;
    }
}
