/*
 * Enumerates the property names stored for a Git repository's configuration and state, each with
 * an optional default value. Defaults are fixed objects, except GIT_REPOSITORY_INIT_DATE, whose
 * default is computed through a ValueGetter. getDefaultValue therefore returns a new current Date
 * for that key on every call. The typed getters only cast the result of getDefaultValue.
 */
package com.galdatix.jira.git;

import java.util.Date;

public enum GitPropertyKey {

  GIT_ID("git.id"),
  GIT_ROOT_KEY("git.root"),
  GIT_ORIGIN_KEY("git.origin"),
  /**
   * This default equals NONE_SSH_KEY_ID, so a repository without a stored value reads as having
   * that id.
   */
  GIT_SSH_KEY_ID("git.ssh.key", new Integer(-404)),
  GIT_REPOSITORY_NAME("git.display.name"),
  GIT_REPOSITORY_KEY("git.repository.key"),
  GIT_ENABLE_FETCHES("git.enable.fetches", Boolean.TRUE),
  GIT_SEND_COMMIT_EMAILS("git.send.commit.emails", Boolean.TRUE),
  //one day by default
  GIT_MAX_MINS_TO_COMMIT_EMAIL("git.max.mins.to.commit.email", 24 * 60),
  GIT_REVISION_INDEXING_KEY("revision.indexing", Boolean.TRUE),
  /**
   * An autoboxed Integer, so getDefaultIntValue can cast it, as it can the minutes default of 24 *
   * 60 = 1440.
   */
  GIT_REVISION_CACHE_SIZE_KEY("revision.cache.size", 10000),
  GIT_LINKFORMAT_TYPE("linkformat.type"),
  GIT_USERNAME("git.username"),
  GIT_PASSWORD("git.password"),
  GIT_PAT("git.pat"),
  GIT_LINKFORMAT_CHANGESET("linkformat.changeset"),
  GIT_LINKFORMAT_FILE_ADDED("linkformat.file.added"),
  GIT_LINKFORMAT_PATH_KEY("linkformat.copyfrom"),
  GIT_LINKFORMAT_FILE_MODIFIED("linkformat.file.modified"),
  GIT_LINKFORMAT_FILE_DELETED("linkformat.file.deleted"),
  GIT_LINKFORMAT_MERGE_REQUEST("linkformat.mergerequest"),
  GIT_LINKFORMAT_BRANCH("linkformat.branchlink"),
  GIT_MAIN_BRANCH("main.branch"),
  GIT_REPOSITORY_DISABLED("git.repository.disabled", Boolean.FALSE),
  GIT_REPOSITORY_HOSTED("git.repository.hosted", Boolean.FALSE),
  GIT_COMMITS_VALIDATION_REQUIRED("git.repository.commits.validation.required", Boolean.TRUE),
  GIT_REPOSITORY_SMARTCOMMITS_ENABLED("git.repository.smartcommits.enabled", Boolean.TRUE),
  GIT_LAST_INDEXED_DATE_KEY("last.indexed.repo"),
  GIT_LAST_INDEXED_COMMIT_BRANCH("last.commit.branch"),
  GIT_LAST_INDEXED_COMMIT_DATE("last.commit.date"),
  GIT_BRANCH_INDEXED_REVISION("branch."),
  GIT_VIEWER_ENABLED("git.repository.gitviewer.enabled", Boolean.FALSE),
  GIT_REPOSITORY_GLOBAL("git.repository.global", Boolean.FALSE),
  GIT_TAGS_FILTER("git.tags.filter"),
  GIT_INTEGRATION_REQUIRE_USER_PAT("git.integration.require.user.pat", Boolean.FALSE),
  /**
   * getDefaultValue calls this getter each time rather than returning the getter itself, so the
   * value is the time of that call.
   */
  GIT_REPOSITORY_INIT_DATE("git.repository.init.date", new ValueGetter() {
    public Object get() {
      return new Date();
    }
  }),
  /**
   * The primitive false autoboxes to Boolean.FALSE, so getDefaultBooleanValue works here as it
   * does for the other flags.
   */
  GIT_TRACKED_FOLDER("git.tracked.folder", false),
  GIT_INTEGRATED_REPOSITORY("git.integrated.repository", false),
  GIT_TRACKED_FOLDER_ID("git.tracked.folder.id"),
  GIT_INTEGRATION_TYPE("git.integration.type"),
  GIT_DISABLE_SSL_VERIFICATION("git.disable.ssl.verification", Boolean.FALSE),
  GIT_SOURCES_DIFF_VIEW_ENABLED("git.repository.source.code.viewing.enabled", Boolean.TRUE),
  GIT_LIMIT_GIT_DATA("git.limit.git.data", Boolean.TRUE),
  GIT_GITLAB_SCAN_QUERY_PARAM("git.gitlab.scan.queryparams"),
  TFS_COLLECTION("git.tfs.collection");

  public static Integer NONE_SSH_KEY_ID_AFTER_UPGRADE_FROM_2_6_8 = 0;
  public static Integer NONE_SSH_KEY_ID = -404;

  private String key;
  private Object defaultValue;

  GitPropertyKey(String key, Object defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
  }

  /**
   * Leaves defaultValue null, so getDefaultValue and both typed getters return null for these
   * keys.
   */
  GitPropertyKey(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public Object getDefaultValue() {
    // ValueGetter defaults are evaluated on each call; any other default is returned exactly as
    // stored.
    if (defaultValue instanceof ValueGetter) {
      return ((ValueGetter) defaultValue).get();
    }
    return defaultValue;
  }

  /**
   * Calling this on a key whose default is not a Boolean, such as the Integer defaults, throws
   * ClassCastException.
   */
  public Boolean getDefaultBooleanValue() {
    return (Boolean)getDefaultValue();
  }

  public Integer getDefaultIntValue() {
    return (Integer)getDefaultValue();
  }

  private static interface ValueGetter {
    Object get();
  }

}
