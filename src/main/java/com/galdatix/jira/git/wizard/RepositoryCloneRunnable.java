/*
 * Runs one repository clone on a worker thread and reports through CloneThreadMonitor. run
 * registers a new CloneProgressMonitor under the current thread's id and calls cloneRepo. It then
 * fills the shared CloneProgressInfo. On success that holds the repository id, name and thread id,
 * plus the branch list when no master branch exists. On failure it holds the exception's message
 * and stack trace. In each of these three outcomes the response is saved before the monitor is
 * marked finished. cloneRepo first stores any supplied SSH private key and deletes it again if
 * deployment throws GitPluginException.
 */
package com.galdatix.jira.git.wizard;

import com.atlassian.sal.api.message.I18nResolver;
import com.galdatix.jira.git.action.repository.CloneProgressMonitor;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.repository.InvalidOriginException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.rest.wizard.CloneParams;
import com.galdatix.jira.git.ssh.KeyManager;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class RepositoryCloneRunnable implements Runnable {
    private static Logger log = Logger.getLogger(RepositoryCloneRunnable.class);

    private String privateKey;

    private CloneProgressInfo response;
    private KeyManager keyManager;
    private I18nResolver i18nResolver;
    private MultipleGitRepositoryManager multipleGitRepositoryManager;
    private CloneThreadMonitor cloneThreadMonitor;
    private final CloneParams cloneParams;


    public RepositoryCloneRunnable(String privateKey,
                                   CloneProgressInfo response,
                                   KeyManager keyManager,
                                   I18nResolver i18nResolver,
                                   MultipleGitRepositoryManager multipleGitRepositoryManager,
                                   CloneThreadMonitor cloneThreadMonitor,
                                   CloneParams cloneParams)
    {
        this.privateKey = privateKey;
        this.response = response;
        this.keyManager = keyManager;
        this.i18nResolver = i18nResolver;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.cloneThreadMonitor = cloneThreadMonitor;
        this.cloneParams = cloneParams;
    }

    public void run() {
        // The thread id becomes the key for both the monitor and the response. Java keeps it
        // unique only among live threads and may reuse it after this thread ends.
        final Long threadId = Thread.currentThread().getId();
        final CloneProgressMonitor progressMonitor = new CloneProgressMonitor();
        // Registering before any work starts lets a caller looking up this id follow progress from
        // the first step.
        cloneThreadMonitor.registerThread(threadId,progressMonitor);
        progressMonitor.startGlobalTask(i18nResolver.getText("git.wizard.creating.local.copy"));

        try {
            SingleGitManager singleGitManager = cloneRepo(progressMonitor, privateKey);
            // Without a master branch, the caller gets the existing branch names instead.
            if (!hasMaster(singleGitManager)) {
                response.setHasNoMainBranch(true);
                response.setBranches(new ArrayList<String>(singleGitManager.getBranches().keySet()));
            }

            response.setRepoId(singleGitManager.getId());
            response.setRepoName(singleGitManager.getDisplayName());
            response.setThreadId(threadId);
            response.setSuccess(true);

            // The whole response is saved before the finished flag is set, so a poller that sees
            // the flag finds it.
            cloneThreadMonitor.saveResponse(threadId, response);

            progressMonitor.setFinished(true);
        } catch (GitPluginException gpe) {
            response.setSuccess(false);
            response.setTitle(gpe.getMessage());
            response.setMessage(gpe.getAdvice());
            response.setStacktrace(ExceptionUtils.getStackTrace(gpe));
            log.error("Wizard error", gpe);
            cloneThreadMonitor.saveResponse(threadId, response);

            progressMonitor.setFinished(true);
            return;
        } catch (Exception ex) {
            // No message is set here, so the response keeps whatever message it held before.
            response.setSuccess(false);
            response.setTitle(ex.getMessage());
            response.setStacktrace(ExceptionUtils.getStackTrace(ex));
            log.error("Wizard error", ex);
            cloneThreadMonitor.saveResponse(threadId, response);

            progressMonitor.setFinished(true);
            return;
        }
    }

    private SingleGitManager cloneRepo(CloneProgressMonitor progressMonitor, String key) throws GitPluginException {
        SingleGitManager singleGitManager = null;
        SshKeyEntry keyEntry = null;

        // Only a non-empty key is stored. It is named after the origin's default display name, so
        // a display name "repo" gives the key name "repo key".
        if (StringUtils.isNotEmpty(key)) {
            String defaultDisplayName = multipleGitRepositoryManager.getDefaultDisplayName(cloneParams.getOrigin());
            // A null display name rejects the origin before any key is stored, so nothing needs to
            // be removed afterwards.
            if (null == defaultDisplayName) {
                throw new InvalidOriginException(cloneParams.getOrigin());
            }
            String keyName = defaultDisplayName + " key";
            String passPhrase = null;
            // An empty passphrase is passed as null rather than as an empty string.
            if (StringUtils.isNotEmpty(cloneParams.getPassphrase())) {
                passPhrase = cloneParams.getPassphrase();
            }

            keyEntry = keyManager.addSshKey(keyName, key, passPhrase);
        }

        try {
            singleGitManager = multipleGitRepositoryManager.deployRepository(
                    cloneParams.getOrigin(),
                    cloneParams.getUsername(),
                    cloneParams.getPassword(),
                    null, progressMonitor,
                    cloneParams.getKeyAssociation(), null,
                    cloneParams.getDisableSslVerification(), false);
        } catch (GitPluginException gpe) {
            // Deletes the key stored above so a failed clone leaves no key behind. Only
            // GitPluginException reaches this step.
            if (keyEntry != null) {
                keyManager.deleteSshKey(keyEntry.getID());
            }
            throw gpe;
        }

        return singleGitManager;
    }

    /**
     * Exact, case-sensitive lookup of the key "master" in the branch map, so a repository whose
     * main branch has another name counts as having none.
     */
    public static boolean hasMaster(SingleGitManager singleGitManager) {
        return singleGitManager.getBranches().containsKey("master");
    }
}
