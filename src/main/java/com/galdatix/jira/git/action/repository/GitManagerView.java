/*
 * A flat, Jackson-serialisable snapshot of one repository for the UI. Util.fillFrom copies
 * identity and configuration from a GitManager and adds caller-supplied status, error and
 * last-indexed values through fillAddons. It also formats the last-indexed date for the current
 * user. The no-argument constructor and setters let Jackson build the bean too, and ignoreUnknown
 * makes it accept JSON that carries extra fields. integrationType has no getter and is exposed
 * only through the derived isAggregatedRepository and isExternal flags.
 */
package com.galdatix.jira.git.action.repository;

import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.RepositoryStatus;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitManagerView {
  /**
   * The boxed types mean a value that was never set stays null instead of defaulting to 0 or
   * false.
   */
  private Integer id;
  private Boolean isDisabled;
  private String displayName;
  private String root;
  private String origin;
  /**
   * fillFrom sets this only for external integration types, so for other repositories it stays
   * null.
   */
  private String username;
  private Date lastIndexedDate;
  /**
   * Holds the same moment as lastIndexedDate, already formatted by GitJiraUsersUtil for the
   * current user.
   */
  private String lastIndexedDateIso;
  private Boolean hosted;
  private String hostingUrl;
  /**
   * Supplied by the caller as display text and not derived from integrationType in this class.
   */
  private String integrationTypeLozenge;
  private IntegrationType integrationType;
  private Boolean isSmartCommitsEnabled;

  private RepositoryStatus status;
  /**
   * The status, title, key text and CSS class all come from the caller through fillAddons and are
   * not computed from status here.
   */
  private String statusTitle;
  private String statusKeyText;
  private String statusClass;
  private ViewLinkFormat viewLinkFormat;

  private String lastError;

  /**
   * The no-argument constructor lets Jackson and fillFrom create an empty bean and then fill it
   * through setters.
   */
  public GitManagerView() {
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Boolean getIsDisabled() {
    return isDisabled;
  }

  public void setIsDisabled(Boolean isDisabled) {
    this.isDisabled = isDisabled;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getRoot() {
    return root;
  }

  public void setRoot(String root) {
    this.root = root;
  }

   public String getOrigin() {
    return origin;
  }

  public void setOrigin(String origin) {
    this.origin = origin;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public Date getLastIndexedDate() {
    return lastIndexedDate;
  }

  public void setLastIndexedDate(Date lastIndexedDate) {
    this.lastIndexedDate = lastIndexedDate;
  }

  public String getLastIndexedDateIso() {
    return lastIndexedDateIso;
  }

  public void setLastIndexedDateIso(String lastIndexedDateIso) {
    this.lastIndexedDateIso = lastIndexedDateIso;
  }

  public Boolean getHosted() {
    return hosted;
  }

  public void setHosted(Boolean hosted) {
    this.hosted = hosted;
  }

  public String getHostingUrl() {
    return hostingUrl;
  }

  public void setHostingUrl(String hostingUrl) {
    this.hostingUrl = hostingUrl;
  }

  public RepositoryStatus getStatus() {
    return status;
  }

  public void setStatus(RepositoryStatus status) {
    this.status = status;
  }

  public String getStatusTitle() {
    return statusTitle;
  }

  public void setStatusTitle(String statusTitle) {
    this.statusTitle = statusTitle;
  }

  public String getStatusKeyText() {
    return statusKeyText;
  }

  public void setStatusKeyText(String statusKeyText) {
    this.statusKeyText = statusKeyText;
  }

  public String getStatusClass() {
    return statusClass;
  }

  public void setStatusClass(String statusClass) {
    this.statusClass = statusClass;
  }

  public ViewLinkFormat getViewLinkFormat() {
    return viewLinkFormat;
  }

  public void setViewLinkFormat(ViewLinkFormat viewLinkFormat) {
    this.viewLinkFormat = viewLinkFormat;
  }

  public String getLastError() {
    return lastError;
  }

  public void setLastError(String lastError) {
    this.lastError = lastError;
  }

  /**
   * This is true for any non-null integration type, whether external or not.
   */
  public Boolean getIsAggregatedRepository() {
    return integrationType != null;
  }

  /**
   * The null check makes this false rather than throwing when no integration type is set.
   */
  public Boolean getIsExternal() {
    return integrationType != null && integrationType.isExternal();
  }

  public void setIntegrationType(IntegrationType integrationType) {
    this.integrationType = integrationType;
  }

  public String getIntegrationTypeLozenge() {
    return integrationTypeLozenge;
  }

  public void setIntegrationTypeLozenge(String integrationTypeLozenge) {
    this.integrationTypeLozenge = integrationTypeLozenge;
  }

  public Boolean getIsSmartCommitsEnabled() {
    return isSmartCommitsEnabled;
  }

  public void setIsSmartCommitsEnabled(Boolean isSmartCommitsEnabled) {
    this.isSmartCommitsEnabled = isSmartCommitsEnabled;
  }

  static class Util {

    /**
     * Builds a view by copying the manager's own properties first and then the values the manager
     * does not hold. lastIndexed is formatted once here so that fillAddons receives both the raw
     * and the formatted date.
     */
    public static GitManagerView fillFrom(GitManager manager,
                                   GitJiraUsersUtil gitJiraUsersUtil,
                                   String integrationTypeLozenge,
                                   String lastError,
                                   Date lastIndexed,
                                   RepositoryStatus status,
                                   String statusClass,
                                   String statusTitle,
                                   String statusKeyText) {
      GitManagerView view = new GitManagerView();

      view.setDisplayName(manager.getDisplayName());
      view.setHosted(manager.isHosted());
      view.setHostingUrl(manager.getRepositoryHostingUrl());
      view.setId(manager.getId());
      view.setIsDisabled(manager.isDisabled());
      view.setOrigin(manager.getOrigin());
      view.setRoot(manager.getRoot());
      view.setViewLinkFormat(manager.getViewLinkFormat());
      view.setIntegrationType(manager.getIntegrationType());
      view.setIntegrationTypeLozenge(integrationTypeLozenge);
      // The username is copied only when an external integration is set, which keeps it out of the
      // view for other repositories.
      if (manager.getIntegrationType() != null && manager.getIntegrationType().isExternal()) {
        view.setUsername(manager.getUsername());
      }
      view.setIsSmartCommitsEnabled(manager.isSmartCommitsEnabled());

      String lastIndexedDateIso = gitJiraUsersUtil.formatToIsoForCurrentUser(lastIndexed);

      fillAddons(view, lastError, lastIndexed, lastIndexedDateIso, status, statusClass, statusTitle, statusKeyText);

      return view;
    }

    /**
     * Copies the status, error and last-indexed values straight onto the view without checking or
     * transforming them.
     */
    private static void fillAddons(GitManagerView view,
                                   String lastError,
                                   Date lastIndexed,
                                   String lastIndexedDateIso,
                                   RepositoryStatus status,
                                   String statusClass,
                                   String statusTitle,
                                   String statusKeyText) {
      view.setLastError(lastError);
      view.setLastIndexedDate(lastIndexed);
      view.setLastIndexedDateIso(lastIndexedDateIso);
      view.setStatus(status);
      view.setStatusClass(statusClass);
      view.setStatusKeyText(statusKeyText);
      view.setStatusTitle(statusTitle);
    }

  }

}
