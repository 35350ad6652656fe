/*
 * Drives the plugin's startup and shutdown inside Jira. Startup work sits in onLifecycleEvent,
 * which is reached both from the plugin-enabled event for this plugin's own key and from the SAL
 * onStart callback. isLifecycleReady lets it proceed only on the call that completes the set of
 * both events, so initialization runs once after both have arrived, in either order.
 * afterPropertiesSet registers the bean with the event publisher so the @EventListener methods
 * receive events, and destroy unregisters it and tears down jobs, indexers, repositories and
 * caches. Issue events of selected types close related review requests.
 */
package com.galdatix.jira.git;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginModuleDisabledEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.alnodex.common.git.Util;
import com.alnodex.common.git.blobmanagement.BinaryFileManager;
import com.alnodex.common.git.blobmanagement.JGitAspects;
import com.galdatix.jira.git.async.AsyncProcessor;
import com.galdatix.jira.git.cluster.event.EventServiceManager;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.IndexedRevisionsCacheManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.globalsettings.IssueTabsSettingsConverter;
import com.galdatix.jira.git.issue.IssueLinkageManager;
import com.galdatix.jira.git.jobs.JobScheduler;
import com.galdatix.jira.git.jql.GitCustomFieldsManager;
import com.galdatix.jira.git.migration.MigrationFrom2_10_4;
import com.galdatix.jira.git.migration.MigrationFrom2_11_5;
import com.galdatix.jira.git.migration.MigrationFrom2_13_4;
import com.galdatix.jira.git.migration.MigrationFrom2_6_11;
import com.galdatix.jira.git.migration.MigrationFrom2_6_23;
import com.galdatix.jira.git.migration.MigrationFrom2_6_28;
import com.galdatix.jira.git.revisions.LuceneIndexAccessor;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.JGitUtils;
import com.galdatix.jira.git.utils.ProxyManager;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class PluginEventsListener implements LifecycleAware, InitializingBean, DisposableBean {
    private static Logger log = Logger.getLogger(PluginEventsListener.class);

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final IssueTabsSettingsConverter issueTabsSettingsConverter;
    private final EventPublisher eventPublisher;
    private final ProxyManager proxyManager;
    private final BuildProperties buildProperties;
    private final GitCustomFieldsManager customFieldsManager;
    private final JobScheduler jobScheduler;
    private final WebHooksManager webHooksManager;
    private final IssueLinkageManager issueLinkageManager;
    private final ReviewManager reviewManager;
    private final EventServiceManager eventServiceManager;
    private final GitPluginPermissionManager permissionManager;
    private final IndexedRevisionsCacheManager indexedRevisionsCacheManager;
    private final RevisionIndexer revisionIndexer;
    private final AsyncProcessor asyncProcessor;
    private final MigrationFrom2_6_11 migrationFrom2_6_11_migrateRepositories;
    private final MigrationFrom2_6_23 migrationFrom2_6_23_codeReviewTabRenamedToRollUp;
    private final MigrationFrom2_6_28 migrationFrom2_6_28_updateRepositoriesInitDates;
    private final MigrationFrom2_10_4 migrationFrom2_10_4;
    private final MigrationFrom2_11_5 migrationFrom2_11_5;
    private final MigrationFrom2_13_4 migrationFrom2_13_4;
    private final ThreadLocalPermissionManager threadLocalPermissionManager;
    private final LuceneIndexAccessor defaultLuceneIndexAccessor;
    private final ClusterManager clusterManager;
    /**
     * Records which of the two lifecycle events have arrived so far; it is read and changed only
     * inside the synchronized isLifecycleReady, under this instance's monitor.
     */
    @GuardedBy("this")
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);
    private final boolean keepBinaries;
    private final int maxOpenPackFiles;
    private final I18nManager i18nManager;
    private final String baseDir;

    public PluginEventsListener(
            EventPublisher eventPublisher,
            MultipleGitRepositoryManager multipleGitRepositoryManager,
            IssueTabsSettingsConverter issueTabsSettingsConverter,
            ProxyManager proxyManager,
            BuildProperties buildProperties,
            GitCustomFieldsManager customFieldsManager,
            JobScheduler jobScheduler,
            WebHooksManager webHooksManager,
            IssueLinkageManager issueLinkageManager,
            ReviewManager reviewManager,
            EventServiceManager eventServiceManager,
            GitPluginPermissionManager permissionManager,
            IndexedRevisionsCacheManager indexedRevisionsCacheManager,
            RevisionIndexer revisionIndexer,
            AsyncProcessor asyncProcessor,
            MigrationFrom2_6_11 migrationFrom2_6_11,
            MigrationFrom2_6_23 migrationFrom2_6_23,
            MigrationFrom2_6_28 migrationFrom2_6_28,
            MigrationFrom2_10_4 migrationFrom2_10_4,
            MigrationFrom2_11_5 migrationFrom2_11_5,
            MigrationFrom2_13_4 migrationFrom2_13_4,
            ThreadLocalPermissionManager threadLocalPermissionManager,
            LuceneIndexAccessor defaultLuceneIndexAccessor,
            GlobalSettingsManager globalSettingsManager,
            I18nManager i18nManager,
            JiraHome jiraHome,
            ClusterManager clusterManager
    ) {
        // keepBinaries is true only when the configured processing type is 0. Both settings are
        // read once here into final fields, so a later settings change is picked up only by a
        // newly built instance.
        keepBinaries = (0 == globalSettingsManager.getProcessBinariesType());
        maxOpenPackFiles = globalSettingsManager.getMaxOpenPackFilesCount();

        this.eventPublisher = eventPublisher;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.issueTabsSettingsConverter = issueTabsSettingsConverter;
        this.proxyManager = proxyManager;
        this.buildProperties = buildProperties;
        this.customFieldsManager = customFieldsManager;
        this.jobScheduler = jobScheduler;
        this.webHooksManager = webHooksManager;
        this.issueLinkageManager = issueLinkageManager;
        this.reviewManager = reviewManager;
        this.eventServiceManager = eventServiceManager;
        this.permissionManager = permissionManager;
        this.indexedRevisionsCacheManager = indexedRevisionsCacheManager;
        this.revisionIndexer = revisionIndexer;
        this.asyncProcessor = asyncProcessor;
        this.migrationFrom2_6_11_migrateRepositories = migrationFrom2_6_11;
        this.migrationFrom2_6_23_codeReviewTabRenamedToRollUp = migrationFrom2_6_23;
        this.migrationFrom2_6_28_updateRepositoriesInitDates = migrationFrom2_6_28;
        this.migrationFrom2_10_4 = migrationFrom2_10_4;
        this.migrationFrom2_11_5 = migrationFrom2_11_5;
        this.migrationFrom2_13_4 = migrationFrom2_13_4;
        this.threadLocalPermissionManager = threadLocalPermissionManager;
        this.defaultLuceneIndexAccessor = defaultLuceneIndexAccessor;
        this.i18nManager = i18nManager;
        // The data directory's absolute path is joined with the plugin folder name using a forward
        // slash, e.g. a data directory /opt/data and folder name plugin-git give
        // /opt/data/plugin-git.
        this.baseDir = jiraHome.getDataDirectory().getAbsolutePath() + "/" + buildProperties.getPluginFolderName();
        this.clusterManager = clusterManager;
    }

    @EventListener
    public void onPluginEnableEvent(PluginEnabledEvent event) {
        if (log.isDebugEnabled())
            log.debug("onPluginEnableEvent()");

        // Enable events from other plugins are ignored by comparing keys, so only this plugin's
        // own enable counts toward the startup condition.
        if (buildProperties.getPluginKey().equals(event.getPlugin().getKey())) onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
    }

    @EventListener
    public void onPluginModuleDisabledEvent(PluginModuleDisabledEvent event) {
        // nothing yet
    }

    @EventListener
    public void onPluginDisable(PluginDisabledEvent event) {
        // nothing yet
    }

    @EventListener
    public void onPluginUninstalledEvent(PluginUninstalledEvent event) {
        if (log.isDebugEnabled())
            log.debug("onPluginUninstalledEvent()");
        // Custom fields are removed only when the plugin being uninstalled is this one, matched by
        // key.
        if (buildProperties.getPluginKey().equals(event.getPlugin().getKey())) {
            customFieldsManager.removeGitPluginFields();
        }
    }

    public void onStart() {
        if (log.isDebugEnabled())
            log.debug("onStart()");

        // SAL calls this once the host application has started; it is the second of the two events
        // that startup waits for.
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    private void onLifecycleEvent(LifecycleEvent event) {
        // Only the one call that completes the pair of events passes this check; every other call,
        // including a repeated event, returns without doing anything.
        if (isLifecycleReady(event)) {
            log.debug("Initialization started");

            log.info("keepBinaries ? : " + keepBinaries);
            // The aspects flag is the inverse of keepBinaries: it is on when binaries are not
            // kept.
            JGitAspects.active.set(!keepBinaries);

            // Message templates are looked up through i18n and handed to JGitAspects before any
            // repository is loaded further down.
            String emptyContentMessageTemplate = i18nManager.getSimpleText("binary.file.empty.content.template");
            String loadErrorMessageTemplate = i18nManager.getSimpleText("binary.file.load.error.template");
            JGitAspects.setEmptyContentTemplateMessage(emptyContentMessageTemplate);
            JGitAspects.setContentLoadErrorTemplateMessage(loadErrorMessageTemplate);
            log.info("baseDir for empty BLOB file: " + baseDir);
            JGitAspects.setBaseDir(baseDir);
            // Whether Jira runs clustered is passed to BinaryFileManager as its data-center mode.
            boolean isDataCenter = clusterManager.isClustered();
            log.info("is DataCenter ? : " + isDataCenter);
            BinaryFileManager.setIsDataCenter(isDataCenter);

            // The JGit window cache is configured with the pack-file limit before the repository
            // managers are loaded below.
            JGitUtils.setupJGitWindowCache(maxOpenPackFiles);

            ProxyManager.setProxyIfNeeded();
            // The steps below run in a fixed order on the calling thread: the indexed-revisions
            // cache and repository managers are loaded from storage, then come settings
            // conversion, migrations, custom fields, webhooks, link types, index resets and job
            // registration, and the cluster event dispatchers are registered near the end. No
            // exception is caught here, so a failing step stops the rest. Because both events are
            // already recorded, the sequence does not run again.
            indexedRevisionsCacheManager.loadIndexedRevisionsInfoCache();
            multipleGitRepositoryManager.loadGitManagersFromDatabase();
            issueTabsSettingsConverter.convertIssueTabsSettings();
            migrationFrom2_6_23_codeReviewTabRenamedToRollUp.migrateIfNeeded();
            multipleGitRepositoryManager.fixGitViewerEnabledProperty();
            customFieldsManager.recreateGitPluginFieldsIfNeeded();
            // Creates any missing webhook under a cluster-wide lock; see
            // WebHooksManager.installWebHooksIfNeed.
            webHooksManager.installWebHooksIfNeed();
            issueLinkageManager.registerLinkTypesIfNeed();
            multipleGitRepositoryManager.resetRevisionIndexesIfNeeded();
            jobScheduler.registerJobs();
            migrationFrom2_6_11_migrateRepositories.migrateIfNeeded();
            migrationFrom2_6_28_updateRepositoriesInitDates.migrateIfNeeded();
            migrationFrom2_10_4.migrateIfNeeded();
            migrationFrom2_11_5.migrateIfNeeded();
            migrationFrom2_13_4.migrateIfNeeded();
            eventServiceManager.registerDispatchers();
            Util.disableAutoGcOnFetch();

            log.debug("Initialization is finished");
        }
    }

    /**
     * The number of constants sets the target size in isLifecycleReady, so adding a constant makes
     * startup wait for one more event.
     */
    private static enum LifecycleEvent {
        PLUGIN_ENABLED,
        LIFECYCLE_AWARE_ON_START
    }

    // Initialization runs only once both lifecycle events have been received
    private synchronized boolean isLifecycleReady(LifecycleEvent event) {
        // EnumSet.add returns false for an event already present, so the && short-circuits and a
        // duplicate never passes. For example, PLUGIN_ENABLED then LIFECYCLE_AWARE_ON_START give
        // false then true, and a second onStart after that gives false.
        return lifecycleEvents.add(event) && lifecycleEvents.size() == LifecycleEvent.values().length;
    }

    public void afterPropertiesSet() throws Exception {
        // Spring calls this after construction; until the bean is registered here, none of the
        // @EventListener methods receive events.
        eventPublisher.register(this);
    }

    public void destroy() throws Exception {
        if (log.isDebugEnabled())
            log.debug("onDestroy()");

        // Teardown runs in a fixed order with nothing caught, so an exception in one step skips
        // every later step.
        log.warn("INFO: before logPluginDebugInfo");
        permissionManager.logPluginDebugInfo();
        proxyManager.restoreToDefault();
        // The listener is unregistered before jobs and dispatchers are removed, so no further
        // plugin or issue events reach it during the remaining teardown.
        eventPublisher.unregister(this);
        log.warn("INFO: before unregisterJobs");
        jobScheduler.unregisterJobs();
        log.warn("INFO: after unregisterJobs");
        indexedRevisionsCacheManager.flushIndexedRevisionsInfoCache();
        eventServiceManager.unregisterDispatchers();
        log.warn("INFO: before revisionIndexer.destroy");
        // The revision indexer and async processor are destroyed before repositories are
        // deactivated and the Lucene accessor is closed.
        revisionIndexer.destroy();
        log.warn("INFO: before asyncProcessor.destroy");
        asyncProcessor.destroy();
        log.warn("INFO: after asyncProcessor.destroy");
        // Each loaded repository manager is deactivated and given the same label as the reason.
        for (SingleGitManager singleGitManager : multipleGitRepositoryManager.getSingleGitManagerList()) {
            singleGitManager.deactivate("onPluginDisabledEvent");
        }
        log.warn("INFO: before defaultLuceneIndexAccessor.close");
        defaultLuceneIndexAccessor.close();
        log.warn("INFO: before threadLocalPermissionManager.reset");
        // reset removes only the map held by the thread that runs destroy; per-thread maps on
        // other threads are left in place.
        threadLocalPermissionManager.reset();
        log.warn("INFO: before BinaryFileManager.clearLocks");
        BinaryFileManager.clearLocks();
        log.warn("INFO: finished");

    }

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        long eventTypeId = issueEvent.getEventTypeId();
        // eventTypeId is a primitive long, so it is boxed for each equals against the Long
        // constants. Event types not listed here, such as creation, pass through without action.
        if (EventType.ISSUE_GENERICEVENT_ID.equals(eventTypeId) ||
                EventType.ISSUE_UPDATED_ID.equals(eventTypeId) ||
                EventType.ISSUE_CLOSED_ID.equals(eventTypeId) ||
                EventType.ISSUE_DELETED_ID.equals(eventTypeId) ||
                EventType.ISSUE_REOPENED_ID.equals(eventTypeId) ||
                EventType.ISSUE_RESOLVED_ID.equals(eventTypeId) ||
                EventType.ISSUE_WORKSTARTED_ID.equals(eventTypeId) ||
                EventType.ISSUE_WORKSTOPPED_ID.equals(eventTypeId)
                ) {
            // Only for the listed types is the review manager asked to close the issue's requests,
            // and it decides itself whether any are closed.
            reviewManager.closeRequestsForIssueIfRequired(issueEvent.getIssue());
        }
    }

}
