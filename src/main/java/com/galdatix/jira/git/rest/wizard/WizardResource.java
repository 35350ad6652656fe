/*
 * Serves the repository-add wizard over REST, for Jira administrators only. check-connection
 * probes an origin URL and reports what the client still needs. clone reads a multipart form,
 * resolves the private key and passphrase, and validates the connection; unless only a check is
 * wanted, it also starts a background thread that runs the clone. The client then polls
 * clone-progress with that thread's id, the key under which the shared CloneThreadMonitor holds
 * the progress monitor and final result, until it reports finished.
 */
package com.galdatix.jira.git.rest.wizard;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.sal.api.message.I18nResolver;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.repository.CloneProgressMonitor;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.AdminAccessDeniedException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.ssh.KeyManager;
import com.galdatix.jira.git.utils.ProxyManager;
import com.galdatix.jira.git.wizard.CloneProgressInfo;
import com.galdatix.jira.git.wizard.CloneThreadMonitor;
import com.galdatix.jira.git.wizard.RepositoryCloneRunnable;
import com.galdatix.jira.git.wizard.WizardConnectionValidator;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Path("/wizard")
public class WizardResource {

  private static Logger log = Logger.getLogger(WizardResource.class);

  /**
   * Unboxed, so the call picks the CloneResponse(boolean) constructor rather than the Long one.
   */
  private static final Boolean              NEED_PASSPHRASE = true;

  private final ProxyManager                proxyManager;
  private final GitPluginPermissionManager  permissionManager;
  private final MultipleGitRepositoryManager multipleGitRepositoryManager;
  private final I18nResolver                i18nResolver;
  private final CloneThreadMonitor          cloneProgressMonitor;
  private final KeyManager                  keyManager;
  private final GlobalSettingsManager       globalSettingsManager;

  public WizardResource(final ProxyManager proxyManager,
      final GitPluginPermissionManager gitPluginPermissionManager,
      final MultipleGitRepositoryManager multipleGitRepositoryManager,
      final I18nResolver i18nResolver,
      final CloneThreadMonitor cloneProgressMonitor,
      final KeyManager keyManager,
      final GlobalSettingsManager globalSettingsManager) {
    this.proxyManager = proxyManager;
    this.permissionManager = gitPluginPermissionManager;
    this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    this.i18nResolver = i18nResolver;
    this.cloneProgressMonitor = cloneProgressMonitor;
    this.keyManager = keyManager;
    this.globalSettingsManager = globalSettingsManager;

    // Runs each time the resource is constructed, before any endpoint method on it can run.
    ProxyManager.setProxyIfNeeded();
  }

  @GET
  @Path("check-connection")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response checkConnection(
      @QueryParam("origin") final String origin,
      @QueryParam("disableSslVerification") final boolean disableSslVerification) {
    if (!this.permissionManager.hasAdminAccess(this.permissionManager.getCurrentUser())) {
      throw new AdminAccessDeniedException();
    }
    final CheckConnectionResult result = new CheckConnectionResult();

    final WizardConnectionValidator validator = new WizardConnectionValidator();
    validator.setUrl(origin);
    validator.setDisableSslVerification(disableSslVerification);
    validator.setGitOperationsTimeoutSeconds(this.globalSettingsManager.getGitOperationsTimeout());
    // The validator writes its findings into result in place; nothing is returned.
    validator.validateOrigin(result);

    // Only a non-empty user is copied, so usernameFromUrl otherwise stays null.
    if(StringUtils.isNotEmpty(validator.getHttpUser())) {
      result.setUsernameFromUrl(validator.getHttpUser());
    }

    return Response.ok(result).build();
  }

  @POST
  @Path("clone")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response checkConnection(@MultipartFormParam("origin") final FilePart partOrigin,
      @MultipartFormParam("doCheckOnly") final FilePart partDoCheckOnly,
      @MultipartFormParam("keyAssociation") final FilePart partSshKeyId,
      @MultipartFormParam("keyFile") final FilePart keyFile,
      @MultipartFormParam("keySource") final FilePart keySource,
      @MultipartFormParam("username") final FilePart partUsername,
      @MultipartFormParam("passphrase") final FilePart partPassphrase,
      @MultipartFormParam("password") final FilePart partPassword,
      @MultipartFormParam("disableSslVerification") final FilePart partDisableSslVerification) {

    // The origin, username, password and passphrase parts are read without a null check, so the
    // form must always send them. doCheckOnly, keyAssociation and disableSslVerification may be
    // left out.
    final String origin = partOrigin.getValue();
    // Boolean.valueOf gives true only for the text true in any letter case; for example, yes
    // yields false.
    final Boolean doCheckOnly = partDoCheckOnly != null ? Boolean.valueOf(partDoCheckOnly.getValue()) : false;
    // A non-numeric key id makes Integer.valueOf throw NumberFormatException.
    final Integer sshKeyId = partSshKeyId != null ? Integer.valueOf(partSshKeyId.getValue()) : null;
    String username = partUsername.getValue();
    String password = partPassword.getValue();
    String passphrase = partPassphrase.getValue();
    final boolean disableSslVerification = partDisableSslVerification != null ? Boolean.valueOf(partDisableSslVerification.getValue()) : false;

    if (!this.permissionManager.hasAdminAccess(this.permissionManager.getCurrentUser())) {
      throw new AdminAccessDeniedException();
    }

    Long threadId = null;
    final CloneResponse response = new CloneResponse();

    final WizardConnectionValidator validator = new WizardConnectionValidator();
    // Pasted key text wins. Only when it is empty is a stored key id used, or failing that an
    // uploaded file, and a stored key also replaces the form passphrase with its own.
    String privateKey = keySource != null ? keySource.getValue() : null;
    if(StringUtils.isEmpty(privateKey)) {
      privateKey = this.getPrivateKey(sshKeyId, keyFile);
      if (null != sshKeyId) {
        passphrase = this.keyManager.getKey(sshKeyId).getPassPhrase();
      }
    }

    // An encrypted key without a passphrase ends the request early with needPassphrase set, so the
    // client can prompt and resend; no validation runs and no thread starts.
    if (StringUtils.isEmpty(passphrase) && this.keyManager.needPassphrase(privateKey)) {
      return Response.ok(new CloneResponse(NEED_PASSPHRASE)).build();
    }
    response.setSuccess(true);
    validator.setDisableSslVerification(disableSslVerification);
    validator.setUrl(origin)
        .setPrivateKey(privateKey)
        .setPassphrase(passphrase)
        .setHttpUser(username)
        .setHttpPassword(password)
        .setGitOperationsTimeoutSeconds(this.globalSettingsManager.getGitOperationsTimeout())
        .validate();

    // The clone uses the credentials as the validator holds them after validate, not the raw form
    // values.
    username = validator.getHttpUser();
    password = validator.getHttpPassword();

    // Likewise, the URL passed to the clone is the validator's value, not the submitted origin.
    final String normalizedOrigin = validator.getUrl();

    // With doCheckOnly set, the response stays success true with a null threadId.
    if (!doCheckOnly) {
      // a stored key is referenced by its id, so its contents are not passed on
      final String privateKeyToClone;
      if (null != sshKeyId) {
        privateKeyToClone = null;
      } else {
        privateKeyToClone = privateKey;
      }
      // The params built here always carry doCheckOnly false, plus the origin and credentials
      // taken from the validator.
      final RepositoryCloneRunnable responseAnswerRunnable =
          new RepositoryCloneRunnable(
              privateKeyToClone, new CloneProgressInfo(),
              this.keyManager, this.i18nResolver,
              this.multipleGitRepositoryManager,
              this.cloneProgressMonitor,
              new CloneParams(normalizedOrigin, doCheckOnly, sshKeyId,
                  privateKeyToClone, username, passphrase, password,
                  disableSslVerification));

      final Thread cloneThread = new Thread(responseAnswerRunnable, "galdatix-gitplugin-wizard-clone-thread");

      cloneThread.start();
      // This id is the only handle the client gets; clone-progress looks up the monitor and result
      // by it.
      threadId = cloneThread.getId();
      response.setThreadId(threadId);
    }

    return Response.ok(response).build();
  }

  @GET
  @Path("clone-progress")
  @Produces(MediaType.APPLICATION_JSON)
  public CloneStatusResponse clone(@QueryParam("threadId") final Long threadId) throws Exception {
    final CloneStatusResponse indexStatus = new CloneStatusResponse();
    // Unlike the other endpoints, this uses the no-argument admin check and throws
    // AccessDeniedException.
    if(!this.permissionManager.hasAdminAccess()) {
    	throw new AccessDeniedException();
    }

    if (threadId == null) {
      throw new WrongParameterValueException("Cannot identify request: unknown threadId");
    }

    // Progress messages and the global percentage are copied before the result is inspected, so
    // even a failed or unfinished clone reports them.
    final CloneProgressMonitor cloneProgressMonitor = this.cloneProgressMonitor.getProgressMonitor(threadId);
    indexStatus.setMessages(cloneProgressMonitor.getMessages());
    indexStatus.setGlobalTaskPercent(cloneProgressMonitor.getPcntForGlobalTask());
    indexStatus.setFinished(cloneProgressMonitor.isFinished());
    // Success starts false and is set true only at the end, so every early return below reports
    // failure.
    indexStatus.setSuccess(false);

    final CloneProgressInfo callbackResponse = this.cloneProgressMonitor.getResponse(threadId);

    if (callbackResponse != null) {
      indexStatus.setTitle(callbackResponse.getTitle());
      indexStatus.setMessage(callbackResponse.getMessage());
      indexStatus.setStacktrace(callbackResponse.getStacktrace());
    }

    // Example: while the thread runs, finished is false, this block is skipped and the poll
    // returns success with the threadId. When the clone finishes with a failure, the title is
    // logged and success stays false.
    if (indexStatus.isFinished()) {
      if (!callbackResponse.isSuccess()) {

        log.error(callbackResponse.getTitle());
        return indexStatus;
      }

      final Integer repoId = callbackResponse == null ? null : callbackResponse.getRepoId();

      // A finished clone without a repository id is reported as unfinished, so the client keeps
      // polling.
      if (repoId == null) {
        indexStatus.setFinished(false);
      } else {
        final SingleGitManager manager = (SingleGitManager) this.multipleGitRepositoryManager.getGitManager(repoId);

        // The thread entry stays registered on this failure path.
        if (manager == null) {
          indexStatus.setSuccess(false);
          indexStatus.setMessage(this.i18nResolver.getText("git.errors.clone.repo.fail"));
          return indexStatus;
        }

        // Read again so the final reply includes messages added since the first read.
        indexStatus.setMessages(cloneProgressMonitor.getMessages());
        indexStatus.setGlobalTaskPercent(cloneProgressMonitor.getPcntForGlobalTask());
        indexStatus.setId(manager.getId());
        indexStatus.setRepoName(manager.getDisplayName());
        indexStatus.setHasNoMainBranch(callbackResponse.getHasNoMainBranch());
        indexStatus.setBranches(callbackResponse.getBranches());

        // Unregistering happens only here, after the id, name and branches are filled in; every
        // other path keeps the entry for further polls.
        this.cloneProgressMonitor.unregisterThread(threadId);
      }
    }
    indexStatus.setThreadId(threadId);
    indexStatus.setSuccess(true);
    return indexStatus;
  }

  /**
   * A stored key id takes precedence over an uploaded file; with neither, the result is null. An
   * IOException while reading becomes WrongParameterValueException with that message key.
   */
  private String getPrivateKey(final Integer sshKeyId, final FilePart keyFile) {
    try {
      if (null != sshKeyId) {
        return this.keyManager.getKey(sshKeyId).getPrivateKey();
      } else {
        return this.getSshKeyFile(keyFile);
      }
    } catch (final IOException ex) {
      throw new WrongParameterValueException("git.error.invalid.private.key.cant.read");
    }
  }

  /**
   * IOUtils.toString decodes the upload with the platform default charset.
   */
  public String getSshKeyFile(final FilePart keyFile) throws IOException {
    if (keyFile != null) {
      return IOUtils.toString(keyFile.getInputStream());
    }
    return null;
  }
}
