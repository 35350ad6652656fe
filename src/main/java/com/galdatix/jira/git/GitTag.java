/*
 * Declares a read-only view of a Git tag: its name, target commit and date, creator and message.
 * Tags are comparable with one another for ordering.
 */
package com.galdatix.jira.git;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

public interface GitTag extends Comparable<GitTag> {

  public String getName();

  public String getCommitId();

  public Date getCommitDate();

  public PersonIdent getCreatorIdent();

  public RevCommit getCommit();

  public String getMessage();
}
