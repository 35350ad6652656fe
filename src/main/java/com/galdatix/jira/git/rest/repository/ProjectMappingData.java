/*
 * Data holder for a project mapping: an array of project ids plus five boolean flags, each with a
 * plain getter and setter. Unknown JSON properties are ignored when reading.
 */
package com.galdatix.jira.git.rest.repository;

import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectMappingData {
  @XmlElement
  private boolean requireUserPat;
  /**
   * The array is stored and returned as is, with no copy, and stays null until set.
   */
  @XmlElement
  private Long[] projectsIds;
  @XmlElement
  private boolean isGitViewerEnabled;
  @XmlElement
  private boolean isSmartCommitsEnabled;
  @XmlElement
  private boolean isGlobal;
  /**
   * This is the only flag that defaults to true; the others start false. A body that omits it
   * therefore leaves the sources diff view enabled.
   */
  @XmlElement
  private boolean isSourcesDiffViewEnabled = true;

  public boolean isRequireUserPat() {
    return requireUserPat;
  }

  public void setRequireUserPat(boolean requireUserPat) {
    this.requireUserPat = requireUserPat;
  }

  public Long[] getProjectsIds() {
    return projectsIds;
  }

  public void setProjectsIds(Long[] projectsIds) {
    this.projectsIds = projectsIds;
  }

  public boolean isGitViewerEnabled() {
    return isGitViewerEnabled;
  }

  public void setGitViewerEnabled(boolean isGitViewerEnabled) {
    this.isGitViewerEnabled = isGitViewerEnabled;
  }

  public boolean isGlobal() {
    return isGlobal;
  }

  public void setGlobal(boolean isGlobal) {
    this.isGlobal = isGlobal;
  }

  public boolean isSmartCommitsEnabled() {
    return isSmartCommitsEnabled;
  }

  public void setSmartCommitsEnabled(boolean smartCommitsEnabled) {
    isSmartCommitsEnabled = smartCommitsEnabled;
  }

  public boolean isSourcesDiffViewEnabled() {
    return isSourcesDiffViewEnabled;
  }

  public void setSourcesDiffViewEnabled(final boolean sourcesDiffViewEnabled) {
    isSourcesDiffViewEnabled = sourcesDiffViewEnabled;
  }
}
