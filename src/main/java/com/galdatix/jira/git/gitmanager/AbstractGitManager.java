/*
 * Base implementation of a repository manager. It keeps an in-memory active/inactive state with an
 * inactive message and a last error, and lazily builds a web-link renderer from the stored
 * view-link format. It also exposes the persisted repository entity's settings, replacing null
 * values with property defaults, and most setters save the entity through the DAO right away.
 * Subclasses supply the JGit Repository, the list of single managers and the pre-update check,
 * while update() runs validation, persistence, entity reload and reactivation in a fixed order.
 * The disable-SSL flag is not stored on the entity but, inverted, as http.sslVerify in the JGit
 * repository config.
 */
package com.galdatix.jira.git.gitmanager;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.google.common.base.Throwables;
import com.galdatix.jira.git.CachedRepositoryInfo;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitPropertyKey;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.exception.operations.OperationException;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.RepoApi;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;
import com.galdatix.jira.git.weblinks.linkrenderer.GitLinkRenderer;
import com.galdatix.jira.git.weblinks.linkrenderer.LinkFormatRenderer;
import com.galdatix.jira.git.weblinks.linkrenderer.NullLinkRenderer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public abstract class AbstractGitManager implements GitManager
{
    private static Logger log = Logger.getLogger(AbstractGitManager.class);

    /**
     * Pattern used by ErrorMessageImpl.getFullMessage for its timestamp prefix: year/month/day,
     * 24-hour time.
     */
    public static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    /**
     * Error message stamped with its creation time. getFullMessage joins the timestamp, a space
     * and the message, then adds a newline and the stack trace only when built from a Throwable.
     */
    public static class ErrorMessageImpl implements ErrorMessage
    {
        String message;
        /**
         * Set at construction, so the timestamp records when the error was stored, not when it is
         * read.
         */
        Date date = new Date();
        String exceptionStacktrace;

        public ErrorMessageImpl(String message)
        {
            this.message = message;
        }

        public ErrorMessageImpl(Throwable ex)
        {
            // The localized message of an exception may be null, so getMessage can return null
            // even for a real error.
            this.message = ex.getLocalizedMessage();
            this.exceptionStacktrace = ExceptionUtils.getStackTrace(ex);
        }

        @Override
        public String getFullMessage()
        {
            // A new SimpleDateFormat is made per call because that class is not thread-safe and
            // must not be shared.
            DateFormat formatter = new SimpleDateFormat(AbstractGitManager.DATE_FORMAT);
            StringBuilder res = new StringBuilder().append(formatter.format(date)).append(" ").append(message);
            if (exceptionStacktrace != null)
                res.append("\n").append(exceptionStacktrace);
            return res.toString();
        }

        @Override
        public String getMessage()
        {
            return message;
        }

        @Override
        public RepositoryStatus.Type getErrorType()
        {
            return RepositoryStatus.Type.ERROR;
        }
    }

    /**
     * Warning variant: getMessage returns the short text through the parent, while getFullMessage
     * returns the given full text as is, with no timestamp or stack trace, and the type is
     * WARNING.
     */
    public static class WarningMessageImpl extends ErrorMessageImpl
    {
        String fullMessage;

        public WarningMessageImpl(String shortMessage, String fullMessage)
        {
            super(shortMessage);
            this.fullMessage = fullMessage;
        }

        @Override
        public String getFullMessage()
        {
            return fullMessage;
        }

        @Override
        public RepositoryStatus.Type getErrorType()
        {
            return RepositoryStatus.Type.WARNING;
        }
    }

    /**
     * Shared marker for "no error". Both message getters return null and the type still reports
     * ERROR, so callers must look at the message, not the type, to tell it from a real error.
     */
    public static class NoneErrorMessage implements ErrorMessage
    {
        /**
         * Stored by setLastError with a null argument and by clearLastError, so once cleared
         * getLastError returns this instance rather than null.
         */
        public static ErrorMessage INSTANCE = new NoneErrorMessage();

        private NoneErrorMessage()
        {
        }

        @Override
        public String getFullMessage()
        {
            return null;
        }

        @Override
        public String getMessage()
        {
            return null;
        }

        @Override
        public RepositoryStatus.Type getErrorType()
        {
            return RepositoryStatus.Type.ERROR;
        }
    }

    private boolean active = false;
    /**
     * Null only until the first set or clear; activate and deactivate both replace it with
     * NoneErrorMessage.INSTANCE.
     */
    private ErrorMessage lastError = null;
    private String inactiveMessage = "";
    protected ViewLinkFormat viewLinkFormat = null;
    /**
     * Marks viewLinkFormat and linkRenderer as loaded; resetViewLinkFormat sets it back to false
     * so the next access reloads both.
     */
    protected volatile boolean isViewLinkSet = false;
    protected GitLinkRenderer linkRenderer;
    /**
     * Taken from the entity once and kept fixed, even when update() replaces the entity with a
     * reloaded copy.
     */
    protected final Integer id;
    protected GitRepository entity;
    protected final GitRepositoryDao dao;
    protected final ViewLinkFormatDao viewLinkFormatDao;
    protected final CachedRepositoryInfo cachedInfo;
    protected final ApplicationProperties applicationProperties;
    protected final I18nManager i18nManager;

    public AbstractGitManager(
            GitRepository entity,
            GitRepositoryDao dao,
            ViewLinkFormatDao viewLinkFormatDao,
            CachedRepositoryInfo cachedInfo,
            ApplicationProperties applicationProperties,
            I18nManager i18nManager)
    {
        this.id = entity.getID();
        this.entity = entity;
        this.dao = dao;
        this.viewLinkFormatDao = viewLinkFormatDao;
        this.cachedInfo = cachedInfo;
        this.applicationProperties = applicationProperties;
        this.i18nManager = i18nManager;
    }

    /**
     * Falls back to "master" when the stored main branch is null or empty.
     */
    @Override
    public String getNonEmptyMainBranch()
    {
        if (StringUtils.isEmpty(getMainBranch()))
            return "master";
        return getMainBranch();
    }

    @Override
    public boolean isActive()
    {
        return active;
    }

    @Override
    public String getInactiveMessage()
    {
        return inactiveMessage;
    }

    /**
     * Activates the manager.
     */
    @Override
    public void activate()
    {
        // Activation always wipes both the inactive message and the last error.
        active = true;
        inactiveMessage = "";
        clearLastError();
    }

    @Override
    public void activateWithPing()
    {
        // In this class it does the same as activate, without any ping.
        activate();
    }

    /**
     * Deactivates the manager.
     *
     * @param message Message to set for getInactiveMessage()
     */
    @Override
    public void deactivate(String message)
    {
        active = false;
        inactiveMessage = message;
        // Because deactivate clears the last error, the two callers below must set their error
        // after calling it; the reverse order would lose the error.
        clearLastError();
    }

    @Override
    public void deactivateByError(String message)
    {
        deactivate(message);
        setLastError(message);
    }

    @Override
    public void deactivateByException(Throwable ex)
    {
        // The inactive message is the exception's localized message, which may be null.
        deactivate(ex.getLocalizedMessage());
        setLastError(ex);
    }

    private void initWebLinkingIfNeeded()
    {
        getViewLinkFormat();
    }

    @Override
    public ViewLinkFormat getViewLinkFormat()
    {
        // First access reads the stored format by repository id and builds a LinkFormatRenderer
        // bound to the current main branch, or a NullLinkRenderer when no format is stored. The
        // renderer keeps that branch until the cache is reset.
        if (!isViewLinkSet)
        {
            ViewLinkFormat theViewLinkFormat = viewLinkFormatDao.read(getId());
            viewLinkFormat = theViewLinkFormat;
            linkRenderer = theViewLinkFormat != null
                    ? new LinkFormatRenderer(getMainBranch(), theViewLinkFormat)
                    : new NullLinkRenderer();
            // The flag is set only after both fields are assigned, so a thread that sees it true
            // through the volatile read also sees the filled fields.
            isViewLinkSet = true;
        }
        return viewLinkFormat;
    }

    @Override
    public void setViewLinkFormat(ViewLinkFormat viewLinkFormat)
    {
        // Only when the DAO reports a successful save is the cache dropped and reloaded at once;
        // on failure the previously cached format and renderer stay.
        if (viewLinkFormatDao.save(viewLinkFormat, getId()))
        {
            resetViewLinkFormat();
            initWebLinkingIfNeeded();
        }
    }

    protected void resetViewLinkFormat()
    {
        isViewLinkSet = false;
        // Until the next load, getLinkRenderer sees null here and substitutes a NullLinkRenderer.
        linkRenderer = null;
    }

    @Override
    @Nonnull
    public GitLinkRenderer getLinkRenderer()
    {
        initWebLinkingIfNeeded();
        // Read into a local so that a concurrent reset between the load and the return cannot
        // produce null; the result is never null, as @Nonnull promises.
        GitLinkRenderer res = linkRenderer;
        return res != null ? res : new NullLinkRenderer();
    }

    @Override
    public abstract List<SingleGitManager> getRepositories();

    @Override
    public void setGitLabScanQueryParams(String queryParams)
    {
        // Unlike most setters in this class, this one and setTfsCollection change only the
        // in-memory entity and do not call dao.save.
        entity.setGitLabScanQueryParams(queryParams);
    }

    @Override
    public String getGitLabScanQueryParams()
    {
        return entity.getGitLabScanQueryParams();
    }

    @Override
    public void setTfsCollection(String tfsCollection)
    {
        entity.setTfsCollection(tfsCollection);
    }

    @Override
    public String getTfsCollection()
    {
        return entity.getTfsCollection();
    }

    @Override
    public abstract Repository getRepository();

    @Override
    public ErrorMessage getLastError()
    {
        return lastError;
    }

    @Override
    public void setLastError(String error)
    {
        // A null message stores the empty marker; otherwise a new timestamped ErrorMessageImpl is
        // created.
        lastError = error == null ? NoneErrorMessage.INSTANCE : new ErrorMessageImpl(error);
    }

    @Override
    public void setLastError(Throwable ex)
    {
        lastError = ex == null ? NoneErrorMessage.INSTANCE : new ErrorMessageImpl(ex);
    }

    @Override
    public void setLastError(ErrorMessage error)
    {
        // Stored as given, null included, so after this call getLastError can return null.
        lastError = error;
    }

    @Override
    public void clearLastError()
    {
        setLastError((String) null);
    }

    /**
     * Called before any state change, so an exception thrown here leaves the manager's state and
     * entity untouched.
     */
    protected abstract void checkUpdate(GProperties properties);
    /**
     * Default hooks do nothing; they run inside the try block of update, so an OperationException
     * thrown from them is handled like a failed DAO update.
     */
    protected void beforeUpdate(GProperties properties)
    {
    }

    protected void afterUpdate(GProperties properties)
    {
    }

    /**
     * Order: validate, mark inactive while updating, persist, reload the entity by id, then
     * reactivate only if the reloaded entity is not disabled. An OperationException is logged and
     * recorded, and leaves the manager inactive.
     */
    @Override
    public final void update(GProperties properties)
    {
        checkUpdate(properties);

        // Only decides whether to show the "updating" message. Reactivation below depends on
        // isDisabled alone, so a manager that was inactive but is not disabled becomes active
        // after a successful update.
        boolean wasActivated = isActive();
        if (wasActivated)
            deactivate(i18nManager.getText("git.repository.inactive.updating"));

        try
        {
            beforeUpdate(properties);
            dao.update(getId(), properties);
            // The entity is reloaded so that every getter reflects the persisted values, including
            // any the DAO derived from the properties.
            this.entity = dao.getById(entity.getID());
            afterUpdate(properties);
        }
        catch (OperationException e)
        {
            log.error("Error while updating repository.", e);
            // The manager stays inactive with the exception recorded as both the inactive message
            // and the last error.
            deactivateByException(e);
            return;
        }

        // isDisabled treats a missing flag as disabled, so such a repository stays inactive after
        // an update.
        if (!isDisabled())
            activate();
    }

    @Override
    public CachedRepositoryInfo getCachedInfo()
    {
        return cachedInfo;
    }

    @Override
    public GitRepository getEntity()
    {
        return entity;
    }

    @Override
    public Date getLastIndexedDate()
    {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        Long lastIndexedDate = info.getLastIndexedDate();
        // The cache holds epoch milliseconds; null means nothing has been indexed yet.
        return null != lastIndexedDate ? new Date(lastIndexedDate) : null;
    }

    @Override
    public void setLastIndexedDate(Date date)
    {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        // The date must be non-null because getTime is called on it; resetLastIndexedCommitInfo is
        // the way to clear it.
        info.setLastIndexedDate(date.getTime());
    }

    @Override
    public void resetLastIndexedCommitInfo()
    {
        CachedRepositoryInfo.Info info = getCachedInfo().getInfo();
        info.setLastIndexedDate(null);
        info.setLastIndexedRef(null);
    }

    @Override
    public String getRepositoryHostingUrl()
    {
        return getRepositoryHostingUrl(getRepositoryKey());
    }

    @Override
    public String getRepositoryHostingUrl(String key)
    {
        // The key is URL-encoded, so "my repo" becomes "my+repo" and the result is the Jira base
        // URL followed by "/git/my+repo.git". A null key is not encoded, and StringBuilder appends
        // it as the text "null".
        if (null != key)
        {
            try
            {
                key = URLEncoder.encode(key, "utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // Throwables.propagate rethrows the exception wrapped as a RuntimeException.
                Throwables.propagate(e);
            }
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(applicationProperties.getString("jira.baseurl"))
                .append("/git/")
                .append(key)
                .append(".git");
        return urlBuilder.toString();
    }

    @Override
    public String getRepositoryKey()
    {
        return entity.getRepositoryKey();
    }

    @Override
    public void setTrackedFolderId(Integer trackedFolderId)
    {
        entity.setTrackedFolderId(trackedFolderId);
        dao.save(entity);
    }

    @Override
    public Integer getTrackedFolderId()
    {
        return entity.getTrackedFolderId();
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    @Override
    public String getRoot()
    {
        return entity.getRoot();
    }

    @Override
    public String getOrigin()
    {
        return entity.getOrigin();
    }

    @Override
    public Integer getSshKeyId()
    {
        Integer sshKeyId = entity.getSshKeyId();
        // NONE_SSH_KEY_ID is the stored marker for "no key" and is turned into null here;
        // setSshKeyId performs the reverse mapping.
        return GitPropertyKey.NONE_SSH_KEY_ID.equals(sshKeyId) ? null : sshKeyId;
    }

    @Override
    public String getDisplayName()
    {
        return entity.getDisplayName();
    }

    @Override
    public Boolean getEnableFetches()
    {
        Boolean result = entity.getEnableFetches();
        // Null entity values fall back to the property's default, a pattern that the other Boolean
        // and Integer getters below repeat.
        return result != null ? result : GitPropertyKey.GIT_ENABLE_FETCHES.getDefaultBooleanValue();
    }

    @Override
    public Boolean getSendCommitEmails()
    {
        Boolean result = entity.getSendCommitEmails();
        return result != null ? result : GitPropertyKey.GIT_SEND_COMMIT_EMAILS.getDefaultBooleanValue();
    }

    @Override
    public Integer getMaxMinsToCommitEmail()
    {
        Integer result = entity.getMaxMinsToCommitEmail();
        return result != null ? result : GitPropertyKey.GIT_MAX_MINS_TO_COMMIT_EMAIL.getDefaultIntValue();
    }

    @Override
    public Boolean isRevisionIndexing()
    {
        Boolean result = entity.getRevisionIndexing();
        return result != null ? result : GitPropertyKey.GIT_REVISION_INDEXING_KEY.getDefaultBooleanValue();
    }

    @Override
    public Integer getRevisionCacheSize()
    {
        Integer result = entity.getRevisionCacheSize();
        return result != null ? result : GitPropertyKey.GIT_REVISION_CACHE_SIZE_KEY.getDefaultIntValue();
    }

    @Override
    public String getUsername()
    {
        return entity.getUsername();
    }

    @Override
    public String getPassword()
    {
        return entity.getPassword();
    }

    @Override
    public String getPat()
    {
        return entity.getPat();
    }

    @Override
    public String getMainBranch()
    {
        return entity.getMainBranch();
    }

    @Override
    public String getTagsFilter()
    {
        return entity.getTagsFilter();
    }

    @Override
    public Boolean isRequireUserPat()
    {
        return entity.isRequireUserPat();
    }

    @Override
    public Boolean isDisabled()
    {
        Boolean disabled = entity.isDisabled();
        // A null flag counts as disabled; only an explicit false reports the repository as
        // enabled.
        return null == disabled || disabled;
    }

    @Override
    public Boolean isHosted()
    {
        Boolean result = entity.isHosted();
        return result != null ? result : GitPropertyKey.GIT_REPOSITORY_HOSTED.getDefaultBooleanValue();
    }

    @Override
    public Boolean isSmartCommitsEnabled()
    {
        Boolean result = entity.isSmartCommitsEnabled();
        return result != null ? result : GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getDefaultBooleanValue();
    }

    @Override
    public Boolean isGitViewerEnabled()
    {
        Boolean result = entity.isGitViewerEnabled();
        return result != null ? result : GitPropertyKey.GIT_VIEWER_ENABLED.getDefaultBooleanValue();
    }

    @Override
    public Boolean isSourcesDiffViewEnabled()
    {
        Boolean result = entity.isSourcesDiffViewEnabled();
        return result != null ? result : GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getDefaultBooleanValue();
    }

    @Override
    public Boolean isGlobal()
    {
        Boolean result = entity.isGlobal();
        return result != null ? result : GitPropertyKey.GIT_REPOSITORY_GLOBAL.getDefaultBooleanValue();
    }

    @Override
    public Date getInitDate()
    {
        return entity.getInitDate();
    }

    @Override
    public Boolean isCommitsValidationRequired()
    {
        Boolean result = entity.isCommitsValidationRequired();
        return result != null ? result : GitPropertyKey.GIT_COMMITS_VALIDATION_REQUIRED.getDefaultBooleanValue();
    }

    @Override
    public void setSshKeyId(Integer sshKeyId)
    {
        entity.setSshKeyId(sshKeyId == null ? GitPropertyKey.NONE_SSH_KEY_ID : sshKeyId);
        dao.save(entity);
    }

    @Override
    public void setMainBranch(String mainBranch)
    {
        entity.setMainBranch(mainBranch);
        dao.save(entity);
    }

    @Override
    public void setDisabled(Boolean disabled)
    {
        entity.setDisabled(disabled);
        dao.save(entity);
    }

    @Override
    public void setHosted(Boolean hosted)
    {
        entity.setHosted(hosted);
        dao.save(entity);
    }

    @Override
    public void setSmartCommitsEnabled(Boolean smartCommitsEnabled)
    {
        entity.setSmartCommitsEnabled(smartCommitsEnabled);
        dao.save(entity);
    }

    @Override
    public void setGitViewerEnabled(Boolean gitViewerEnabled)
    {
        entity.setGitViewerEnabled(gitViewerEnabled);
        dao.save(entity);
    }

    @Override
    public void setSourcesDiffViewEnabled(Boolean sourcesDiffViewEnabled)
    {
        entity.setSourcesDiffViewEnabled(sourcesDiffViewEnabled);
        dao.save(entity);
    }

    @Override
    public void setDisableSslVerification(Boolean disableSslVerification)
    {
        // This setting is written to the JGit repository config, not the entity, so without a
        // repository nothing changes and only an info line is logged.
        Repository jgitRepo = getRepository();
        if (jgitRepo == null)
        {
            log.info("Can't disable ssl verification for repoId=" + getId());
            return;
        }

        Boolean oldDisableSslVerification = isDisableSslVerification();

        // Writes only when a value is given and differs from the current one; null leaves the
        // config untouched.
        if (disableSslVerification != null && !disableSslVerification.equals(oldDisableSslVerification))
        {
            StoredConfig config = jgitRepo.getConfig();
            // We need to reverse disableSslVerification because config operates with sslVerify
            config.setBoolean("http", null, "sslVerify", !disableSslVerification);

            try
            {
                config.save();
            }
            catch (IOException ex)
            {
                // A failed save is logged, not thrown, so the caller cannot tell that the file on
                // disk kept the old value.
                log.error(String.format("Failed to update config of repository (%s; %d; path: %s): %s", getDisplayName(), getId(), getRoot(), ex.getMessage()), ex);
            }
        }
    }

    @Override
    public Boolean isDisableSslVerification()
    {
        try
        {
            Repository jgitRepo = getRepository();
            // When sslVerify is missing from the config, the inverse of the default is used, so
            // the missing key reads back as the default. For example, with a default of false the
            // missing key reads true, which is negated back to false.
            return jgitRepo == null
                    ? GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue()
                    // We need to reverse disableSslVerification because config operates with sslVerify
                    : !jgitRepo.getConfig().getBoolean("http", null, "sslVerify", !GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue());
        }
        catch (Throwable ex)
        {
            // Any failure, including one from getRepository, is logged as a warning and the
            // default is returned.
            log.warn(ex);
            return GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue();
        }
    }

    @Override
    public void setLimitGitData(Boolean limitGitData)
    {
        entity.setLimitGitData(limitGitData);
        dao.save(entity);
    }

    @Override
    public Boolean isLimitGitData()
    {
        Boolean result = entity.isLimitGitData();
        return result != null ? result : GitPropertyKey.GIT_LIMIT_GIT_DATA.getDefaultBooleanValue();
    }

    @Override
    public void setGlobal(Boolean global)
    {
        entity.setGlobal(global);
        dao.save(entity);
    }


    @Override
    public void setRequireUserPat(Boolean isRequireUserPat)
    {
        entity.setRequireUserPat(isRequireUserPat);
        dao.save(entity);
    }

    @Override
    public void setInitDate(Date initDate)
    {
        entity.setInitDate(initDate);
        dao.save(entity);
    }

    @Override
    public IntegrationType getIntegrationType()
    {
        return entity.getIntegrationType();
    }

    @Override
    public RepoApi getExternalRepoApi()
    {
        return getExternalRepoApi(null);
    }

    @Override
    public RepoApi getExternalRepoApi(String userPat)
    {
        // Returns null in this class for any user token.
        return null;
    }

    @Override
    public IntegrationType isExternalRepoApiSupported()
    {
        // Returns null in this class.
        return null;
    }

    @Override
    public String toString()
    {
        // Shows only the id, so two managers for the same repository print the same text.
        return "gitManager[id=" + id + ']';
    }

}
