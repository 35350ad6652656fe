/*
 * Runs smart-commit commands found in indexed Git commits, in two phases. During indexing,
 * processLogEntry records each commit that references an issue in the DAO, either as registered
 * for processing or as ignored. After a repository is indexed, runFinalTaskForRepository loads the
 * unprocessed registrations and rebuilds each commit's message and notes from the search index. It
 * then parses and runs the commands under a cluster-wide lock and stores the outcome. When
 * commands run but report errors, notifyAboutError emails the commit author a rendered failure
 * report with example syntax.
 */
package com.galdatix.jira.git.smartcommits;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.plugins.dvcs.smartcommits.CommitMessageParser;
import com.atlassian.jira.plugins.dvcs.smartcommits.SmartcommitsService;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommandsResults;
import com.atlassian.jira.plugins.dvcs.smartcommits.model.CommitCommands;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.galdatix.jira.git.ao.dao.SmartCommitsDao;
import com.galdatix.jira.git.ao.model.SCRegistration;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.revisions.CommitProcessor;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.ReindexProgressMonitor;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.utils.JiraEmailUtils;
import com.galdatix.jira.git.utils.UrlManager;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.mail.EmailException;
import org.apache.log4j.Logger;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.eclipse.jgit.revwalk.RevCommit;

public class SmartCommitsProcessor implements CommitProcessor {

  /**
   * The three placeholders are filled with the user, the repository id and the commit hash, in
   * that order.
   */
  private static final String ERROR_LOG_MESSAGE_TEMPLATE = "Unable to send email about smartcommits failure to user %s for repo #%s (commit: %s)";

  private static final String EMAIL_TITLE_TEMPLATE = "templates/plugins/git/email/git-smartcommits-failure-title.vm";
  private static final String EMAIL_BODY_TEMPLATE = "templates/plugins/git/email/git-smartcommits-failure.vm";

  /**
   * Placeholder reporter details used in the example text when the first issue or its reporter
   * cannot be resolved.
   */
  private static final String DEFAULT_USER_EMAIL_IN_ERROR_EMAIL = "someone@mail.example";
  private static final String DEFAULT_USERNAME_IN_ERROR_EMAIL = "someuser";

  private static Logger log = Logger.getLogger(SmartCommitsProcessor.class);

  private final SmartcommitsService smartcommitsService;
  private final CommitMessageParser commitMessageParser;
  private final SmartCommitsDao smartCommitsDao;
  private final I18nResolver i18nResolver;
  private final ClusterLock lock;
  private final IssueService issueService;
  private final JiraEmailUtils jiraEmailUtils;
  private final GitJiraUsersUtil gitJiraUsersUtil;
  private final UrlManager urlManager;
  private final DateTimeFormatter dateTimeFormatterFactory;

  public SmartCommitsProcessor(
          SmartcommitsService smartcommitsService,
          CommitMessageParser commitMessageParser,
          SmartCommitsDao smartCommitsDao,
          I18nResolver i18nResolver,
          ClusterLockManager clusterLockServiceFactory,
          JiraEmailUtils jiraEmailUtils,
          GitJiraUsersUtil gitJiraUsersUtil,
          UrlManager urlManager,
          DateTimeFormatter dateTimeFormatterFactory,
          IssueService issueService) {
    this.smartcommitsService = smartcommitsService;
    this.commitMessageParser = commitMessageParser;
    this.smartCommitsDao = smartCommitsDao;
    this.i18nResolver = i18nResolver;
    this.jiraEmailUtils = jiraEmailUtils;
    this.gitJiraUsersUtil = gitJiraUsersUtil;
    this.urlManager = urlManager;
    this.dateTimeFormatterFactory = dateTimeFormatterFactory;
    // The lock name comes from the class name, so every instance asks the lock manager for the
    // same lock.
    this.lock = clusterLockServiceFactory.getLock(SmartCommitsProcessor.class.getName() + ".lock");
    this.issueService = issueService;
  }

  @Override
  public void processLogEntry(
          RevCommit logEntry,
          String branchName,
          SingleGitManager singleGitManager,
          CommitProcessor.CommitProperties properties) {
    // Only commits that reference an issue are tracked at all.
    if (!properties.issueCommit) return;
    String revision = logEntry.getId().name();
    int commitTime = logEntry.getCommitTime();
    // Commits seen during an initial index, or in a repository with smart commits switched off,
    // are recorded as ignored, so their commands are never run later.
    if (!properties.initialIndex && singleGitManager.isSmartCommitsEnabled()) {
      smartCommitsDao.registerCommit(revision, commitTime);
    } else {
      smartCommitsDao.ignoreCommit(revision, commitTime);
    }
  }

  @Override
  public void runFinalTaskForRepository(
          SingleGitManager singleGitManager,
          GitPluginIndexManager indexManager,
          ReindexProgressMonitor monitor) throws IOException {
    if (!singleGitManager.isSmartCommitsEnabled()) {
      return;
    }
    log.debug("starting smart commit processing");
    // Registrations are fetched without a repository filter, so each one is matched against this
    // repository below. With no rows the loop is skipped, so the percentage division never sees
    // zero.
    List<SCRegistration> commits = smartCommitsDao.getUnprocessedCommits();
    int processedCommits = 0;
    monitor.beginTask(i18nResolver.getText("git.repository.smartcommits.processing"), commits.size());
    for (SCRegistration commit : commits) {
      String revision = commit.getRevision();
      Integer revisionTime = commit.getRevisionTime();
      Document document = null;
      try {
        document = indexManager.getByRevisionAndTime(revision, revisionTime);
      } catch (IndexException ie) {
        log.warn("Commit not found. Revision: " + revision);
        // A registration whose commit is missing from the index is removed. Its document stays
        // null, so only the progress update runs for it.
        smartCommitsDao.unregisterCommit(revision, revisionTime);
      }

      if (document != null) {
        // Skip commits that belong to another repository
        String repoIdStr = document.get("repository");
        if (!Integer.valueOf(repoIdStr).equals(singleGitManager.getId())) {
          // This continue also skips the progress update for commits of other repositories.
          continue;
        }

        String[] notes = document.getValues("note");
        StringBuilder builder = new StringBuilder(document.get("message"));
        for (String indexed : notes) {
          // With a limit of 3, any newlines after the second one stay inside note[2], the note
          // text that is appended to the message before parsing.
          String[] note = indexed.split("\n", 3);
          builder.append(" ").append(note[2]);
        }
        CommitCommands commands = commitMessageParser.parseCommitComment(builder.toString());
        // If the stored date cannot be parsed, commitDate stays null and is still passed to the
        // commands and to the email.
        Date commitDate = null;
        try {
          commitDate = DateTools.stringToDate(document.get("date"));
        } catch (ParseException ex) {
          log.error("can't parse date: " + document.get("date"), ex);
        }
        commands.setCommitDate(commitDate);
        commands.setAuthorEmail(document.get("email"));
        commands.setAuthorName(document.get("author"));
        log.debug("running commands for commit" + commit.getRevision());
        lock.lock();
        try {
          // The registration is re-read while the lock is held, so a row that was already
          // processed or deleted elsewhere is skipped instead of running its commands twice.
          SCRegistration existent = commit.getEntityManager().get(SCRegistration.class, commit.getID());
          if (null != existent && !existent.isProcessed()) {
            CommandsResults results = smartcommitsService.doCommands(commands);

            if (results.hasErrors()) {
              log.warn("Error while process smart commit for " + revision + ". Errors:\n"
                      + Joiner.on("\n").join(results.getAllErrors()));
            }

            // This returns at once unless there were both commands and errors.
            notifyAboutError(results, document, commitDate);

            smartCommitsDao.markCommitProcessed(
                    revision,
                    revisionTime,
                    results.hasCommands(),
                    results.hasErrors(),
                    results.getAllErrors().toArray(new String[0]));
          }
        } catch (Exception ex) {
          log.error("smart commit handler throws exception", ex);
        } finally {
          lock.unlock();
        }
        log.debug("completed commands");
      }
      log.debug("registering commit");
      processedCommits += 1;
      log.debug("registered commit");
      // The integer division happens before rounding. For example, 3 of 8 commits gives 300 / 8 =
      // 37.
      int pcnt = Math.round(processedCommits * 100 / commits.size());
      monitor.update(pcnt);
    }
    monitor.endTask();
    log.debug("finished smart commit processing");
  }

  /**
   * Holds preformatted versions of the commit date for the email template, all computed once in
   * the constructor with the recipient's formatter.
   */
  public static class ExtendedRevisionData {
    private String commitPerformedDateText;
    private String commitPerformedDateTextDt;
    private String commitPerformedDateTextTitle;

    public ExtendedRevisionData(Date date, DateTimeFormatter formatter) {
      this.commitPerformedDateText = formatter.withStyle(DateTimeStyle.COMPLETE).format(date);
      this.commitPerformedDateTextDt = formatter.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(date);
      this.commitPerformedDateTextTitle = formatter.withStyle(DateTimeStyle.COMPLETE).format(date);
    }

    public String getCommitPerformedDateText() {
      return commitPerformedDateText;
    }

    public String getCommitPerformedDateTextDt() {
      return commitPerformedDateTextDt;
    }

    public String getCommitPerformedDateTextTitle() {
      return commitPerformedDateTextTitle;
    }
  }

  private DateTimeFormatter getFormatter(ApplicationUser user) {
    return dateTimeFormatterFactory.forUser(user);
  }

  /**
   * Returns null when the lookup yields no result or reports any error, such as a missing issue or
   * no permission for the user.
   */
  @VisibleForTesting
  public MutableIssue getIssueByKey(ApplicationUser user, String issueKey) {
    com.atlassian.jira.bc.issue.IssueService.IssueResult res = issueService.getIssue(user, issueKey);
    if (res != null && !res.getErrorCollection().hasAnyErrors()) {
      return res.getIssue();
    } else {
      return null;
    }
  }

  private void notifyAboutError(CommandsResults results, Document revision, Date commitDate) {
    if (!results.hasCommands() || !results.hasErrors())
    {
      return;
    }
    try {
      Map<String, Object> context = new HashMap<>();
      String email = revision.get("email");
      // The user may be null when no Jira account matches the author email. That decides how the
      // mail is addressed below.
      ApplicationUser user = gitJiraUsersUtil.getUserByEmail(email);
      List<String> issues = Arrays.asList(revision.getValues("key"));
      // If the index holds no "key" values, next() throws, and the outer Throwable handler logs it
      // without sending mail.
      String anyFirstIssueKey = issues.iterator().next();
      MutableIssue anyFirstIssue = getIssueByKey(user, anyFirstIssueKey);
      ApplicationUser reporter = null;
      if (anyFirstIssue != null) {
        reporter = anyFirstIssue.getReporter();
      }
      // Falls back to the placeholder constants when the first issue or its reporter is
      // unavailable.
      String anyUserEmail = reporter == null ? DEFAULT_USER_EMAIL_IN_ERROR_EMAIL : reporter.getEmailAddress();
      String anyUsername = reporter == null ? DEFAULT_USERNAME_IN_ERROR_EMAIL : reporter.getName();
      String defaultExamples = i18nResolver.getText("git.repository.smartcommits.failure-email.examples",
              new Serializable[]{anyFirstIssueKey,
              "#start-progress",
              anyUserEmail,
              anyUsername});

      String repoId = revision.get("repository");
      String commitHash = revision.get("revision");
      String contextPath = urlManager.getJiraBaseUrlNotFromUserContext();
      // Links to the plugin's commit view, using the base URL resolved outside the current user
      // context.
      String commitUrl = String.format("%s/secure/bbb.gp.gitviewer.Commit.jspa?commitId=%s&repoId=%s", contextPath, commitHash, repoId);

      // Advice taken from the command results takes priority over the generic examples.
      String examples = results.getFirstAdvice();
      if (examples == null) {
        examples = defaultExamples;
      }
      context.put("header", i18nResolver.getText("git.repository.smartcommits.failure-email.header", new Serializable[]{commitUrl, commitHash}));
      context.put("contextPath", contextPath);
      context.put("message", revision.get("message"));
      context.put("issues", issues);
      context.put("errors", Joiner.on("\n\n").join(results.getAllErrors()));
      context.put("examples", examples);
      // The formatter follows the matched user's settings, and the date may be null if parsing
      // failed earlier.
      context.put("commitDate", new ExtendedRevisionData(commitDate, getFormatter(user)));

      try {
        // A matched Jira user is mailed through their account; otherwise the raw author address is
        // used.
        if (user != null) {
          jiraEmailUtils.sendMail(user, EMAIL_TITLE_TEMPLATE, EMAIL_BODY_TEMPLATE, context, email);
        } else {
          jiraEmailUtils.sendMail(email, EMAIL_TITLE_TEMPLATE, EMAIL_BODY_TEMPLATE, context, email);
        }
      } catch (MessagingException | EmailException | IOException e) {
        log.error(String.format(ERROR_LOG_MESSAGE_TEMPLATE, user, revision.get("repository"), commitHash), e);
      }
      }catch (Throwable t) {
            log.error("Error in notifyAboutError", t );
     }

     return;
    }
  }
