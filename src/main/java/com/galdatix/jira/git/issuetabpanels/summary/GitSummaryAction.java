/*
 * Renders an issue's compare tab as one Velocity template and supplies the page data the template
 * reads back through this object's getters. The constructor picks the tab mode from the user's
 * saved frontend setting, falling back to the summary tab, and saves it back. getHtml builds and
 * validates a CompareActionRequestHandler when a repo id is present, executes it, and collects
 * errors and a branch-mismatch warning. It then fills the template parameters, passing this object
 * as "action". Many getters delegate to that handler, so they need getHtml to have run with a
 * non-null repoId first, because the handler field is assigned only there.
 */
package com.galdatix.jira.git.issuetabpanels.summary;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.google.common.collect.ImmutableMap;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.comments.PullRequestInfoData;
import com.galdatix.jira.git.comments.ReviewManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.BrowseLocationData;
import com.galdatix.jira.git.gitviewer.GitViewerTab;
import com.galdatix.jira.git.gitviewer.compare.BrowseCompareLocationData;
import com.galdatix.jira.git.gitviewer.compare.CompareActionRequestHandler;
import com.galdatix.jira.git.gitviewer.compare.CompareMode;
import com.galdatix.jira.git.gitviewer.compare.RedirectAware;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;
import com.galdatix.jira.git.gitviewer.management.RepoInfo;
import com.galdatix.jira.git.gitviewer.management.UserPatsManager;
import com.galdatix.jira.git.gitviewer.menu.UserRepoHistoryManager;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;
import com.galdatix.jira.git.projecttabpanels.GitProjectViewContextProvider;
import com.galdatix.jira.git.rest.Repository;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.BranchHelper;
import com.galdatix.jira.git.utils.MockVelocityContextRequest;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.tools.generic.DateTool;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Implements RedirectAware so it can be passed to the handler's doExecute; its processRedirect
 * does nothing, so the tab is always rendered in place.
 */
public class GitSummaryAction extends AbstractIssueAction  implements RedirectAware {
  /**
   * Velocity template that getHtml renders with the parameter map built below.
   */
  private static final String SUMMARY_ITEM_TEMPLATE = "templates/plugins/git/codereview/page-compare-tab.vm";
  private static final Logger log = Logger.getLogger(GitSummaryAction.class.getName());

  private final String baseUrl;
  /**
   * When false, getHtml sets a warning that the template can show through hasWarnings and
   * getWarningsJson.
   */
  private final boolean hasCompareBranchMatch;
  private final Issue issue;
  /**
   * A null id makes getHtml show the access-denied advice and skip creating the handler.
   */
  private final Integer repoId;
  private final String baseBranch;
  private final String compareBranch;
  /**
   * Holds the alias of the selected tab, not its id, and is what createBrowseLocationData passes
   * on as the compare mode.
   */
  private final String compareMode;
  private final GitPluginPermissionManager permissionManager;
  private final BuildProperties buildProperties;
  private final UserRepoHistoryManager userRepoHistoryManager;
  private final GitJiraUsersUtil gitJiraUsersUtil;
  private final FavouritesRepoManager favouritesRepoManager;
  private final UserPatsManager userPatsManager;
  private final RepositoryWatchManager repositoryWatchManager;

  private final MultipleGitRepositoryManager multipleGitRepositoryManager;
  private final IssueService issueService;
  private final ReviewManager reviewManager;
  private final I18nHelper i18nHelper;
  private final TemplateRenderer templateRenderer;
  private final SoyTemplateRenderer soyRenderer;
  private final DateTimeFormatter dateTimeFormatter;

  /**
   * Ids of the three compare tabs accepted from the saved setting; any other stored value falls
   * back to the summary tab.
   */
  private static final List<String> VALID_MODES = Arrays.asList(
          GitViewerTab.COMPARE_DIFF.getId(),
          GitViewerTab.COMPARE_SUMMARY.getId(),
          GitViewerTab.COMPARE_ISSUES.getId()
  );

  /**
   * Created on each getHtml call when repoId is set; stays null otherwise.
   */
  private CompareActionRequestHandler repoActionRequestHandler;
  private List<Repository> repositoriesInfo;
  /**
   * Null means no warning; set only by getHtml when no compare branch matched.
   */
  private Map<String, String> warning;

  public GitSummaryAction(final IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor,
                          final Issue issue,
                          final ApplicationUser user,
                          final BuildProperties buildProperties,
                          final MultipleGitRepositoryManager multipleGitRepositoryManager,
                          final GitPluginPermissionManager permissionManager,
                          final UserRepoHistoryManager userRepoHistoryManager,
                          final GitJiraUsersUtil gitJiraUsersUtil,
                          final FavouritesRepoManager favouritesRepoManager,
                          UserPatsManager userPatsManager,
                          final RepositoryWatchManager repositoryWatchManager,
                          final I18nHelper i18nHelper,
                          final IssueService issueService,
                          final ReviewManager reviewManager,
                          final UserFrontendSettingsManager userFrontendSettingsManager,
                          final ApplicationProperties applicationProperties,
                          final TemplateRenderer templateRenderer, final SoyTemplateRenderer soyRenderer,
                          final DateTimeFormatter dateTimeFormatter,
                          final Integer repoId,
                          final String compareBranch,
                          final String baseBranch,
                          final List<Repository> repositoriesInfo,
                          final boolean hasCompareBranchMatch) {
    super(issueTabPanelModuleDescriptor);
    this.issue = issue;
    this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    this.userRepoHistoryManager = userRepoHistoryManager;
    this.favouritesRepoManager = favouritesRepoManager;
    this.userPatsManager = userPatsManager;
    this.repositoryWatchManager = repositoryWatchManager;
    this.gitJiraUsersUtil = gitJiraUsersUtil;
    this.permissionManager = permissionManager;
    this.i18nHelper = i18nHelper;
    this.issueService = issueService;
    this.reviewManager = reviewManager;
    this.baseUrl = applicationProperties.getBaseUrl();
    this.buildProperties = buildProperties;
    this.templateRenderer = templateRenderer;
    this.soyRenderer = soyRenderer;
    this.dateTimeFormatter = dateTimeFormatter;

    this.repoId = repoId;
    this.compareBranch = compareBranch;
    this.baseBranch = baseBranch;
    this.repositoriesInfo = repositoriesInfo;
    this.hasCompareBranchMatch = hasCompareBranchMatch;

    // Reads the tab the user last had selected in the viewer.
    String lastVisitedMode = userFrontendSettingsManager.getFrontendSettings(user, FrontendKey.GITVIEWER_PAGE_SELECTED_TAB);
    // The empty branch keeps the stored id as is; a null value, or an id outside VALID_MODES, is
    // replaced with the summary tab id.
    if (lastVisitedMode != null && VALID_MODES.contains(lastVisitedMode)) {
      //"last visited one"
    } else {
      //"default one"
      lastVisitedMode = GitViewerTab.COMPARE_SUMMARY.getId();
    }
    // By this point the id is always one of VALID_MODES, so getById gets a known tab and its alias
    // is stored.
    compareMode = GitViewerTab.getById(lastVisitedMode).getAlias();
    // Writes the resolved id back, so an invalid stored value is replaced by the summary id for
    // later views.
    userFrontendSettingsManager.setFrontendSettings(user, FrontendKey.GITVIEWER_PAGE_SELECTED_TAB, lastVisitedMode);
  }

  @Override
  //renders the compare tab
  public String getHtml() {
    // Raw map handed to the template renderer; "errors" is added only on failure paths.
    final HashMap params = new HashMap();

    if (repoId == null) {
      // Access-denied advice becomes the only error, and the handler-backed getters have no
      // handler to use.
      params.put("errors", Collections.singletonList(i18nHelper.getText("git.error.access.denied.advice")));
    } else {
      // Handler built from the issue key, repo id, compare branch and base branch, plus the
      // services it needs.
      repoActionRequestHandler = new CompareActionRequestHandler(null, baseBranch, null,
              issue.getKey(), repoId, compareBranch, null, null,
              issueService, reviewManager, baseUrl);
      // Validation has to run before doExecute; its messages are read back through
      // getValidationErrors.
      repoActionRequestHandler.validateParameters(multipleGitRepositoryManager, permissionManager, i18nHelper);

      if (repoActionRequestHandler.getValidationErrors().isEmpty()) {
        try {
          // Executes the request for this user context; a failure here is turned into a page error
          // instead of stopping the render.
          repoActionRequestHandler.doExecute(permissionManager, userRepoHistoryManager, this);

        } catch (Exception e) {
          log.error("Error processing parameters for issue tab: " + e.getMessage(), e);
          // The exception message becomes the single error shown, and rendering still goes ahead.
          params.put("errors", Collections.singletonList("Error processing parameters for issue tab: " + e.getMessage()));

        }
      } else {
        // Copies each validation message into the list already placed in params, so the template
        // sees all of them.
        List<String> errors = new ArrayList<String>();
        params.put("errors", errors);
        for (String errorMsg : repoActionRequestHandler.getValidationErrors()) {
          errors.add(errorMsg);
        }
      }
    }

    if (!hasCompareBranchMatch) {
      // Immutable title/text/type map; the advice text is formatted with the issue key.
      warning = ImmutableMap.<String, String>of(
              "title", i18nHelper.getText("git-plugin-viewer.compare.no.branch.match.warning"),
              "text", i18nHelper.getText("git-plugin-viewer.compare.no.branch.match.advice", issue.getKey()),
              "type", "warning"
      );
    }

    // Runs after the error handling, so the template receives both the errors and the shared
    // context entries.
    populateVelocityParams(params);

    Writer writer = new StringWriter();
    try {
      // Any Throwable from rendering is logged, and its message is returned as the tab content
      // instead of the page.
      templateRenderer.render(SUMMARY_ITEM_TEMPLATE, params, writer);

    } catch (Throwable e) {
      log.error("Error rendering commit info: " + e.getMessage(), e);
      return e.getMessage();
    }
    // Trimmed so leading or trailing template whitespace is not added to the issue page.
    return writer.toString().trim();
  }

  @Override
  public Date getTimePerformed() {
    // Always the current time, so the action is dated at the moment it is rendered.
    return new Date();
  }

  public boolean isDisplayActionAllTab() {
    // Returning false keeps this action out of the issue's All tab.
    return false;
  }

  /**
   * Adds the shared context entries that the template and its soy calls read by name.
   */
  protected void populateVelocityParams(final Map map) {
    map.put("projectId", issue.getProjectObject().getId());


    //For soy templates
    map.put("date", new DateTool());
    map.put("soyRenderer", soyRenderer);
    map.put("i18n", i18nHelper);
    map.put("dateFormatter", dateTimeFormatter);
    map.put("pluginKey", buildProperties.getPluginKey());
    map.put("dateTimeStyle", new GitProjectViewContextProvider.MockDateTimeStyle());
    map.put("req", new MockVelocityContextRequest(baseUrl));
    //needed for velocity resource keys
    map.put("action", this);
  }

  public String getPluginResourceKey(String file) {
    return buildProperties.getPluginResourceKey(file);
  }

  /**
   * Required by RedirectAware; doing nothing leaves the rendered HTML as the response.
   */
  public void processRedirect() throws IOException {
    //NOP
  }

  public String getRepoName() {
    // Display name of the single repository the handler resolved; needs a handler from getHtml.
    return repoActionRequestHandler.getSingleGitManager().getDisplayName();
  }

  @HtmlSafe
  public String getBrowseLocationDataJson() {
    return repoActionRequestHandler.getBrowseLocationDataJson(createBrowseLocationData());
  }

  public List<Repository> getRepositoriesInfo() {
    return repositoriesInfo;
  }

  public boolean hasWarnings() {
    // True only after getHtml ran without a compare branch match.
    return warning != null;
  }

  @HtmlSafe
  public String getWarningsJson() {
    try {
      // Null when there is no warning, so the template gets no JSON for it.
      if (warning == null) return null;
      ObjectMapper objectMapper = new ObjectMapperWithEscapes();
      // Serialization failures are logged and return null rather than breaking the template.
      return objectMapper.writeValueAsString(warning);
    } catch (Exception e) {
      log.error("Can't serialize warnings to Json. ", e);
      return null;
    }
  }

  @HtmlSafe
  public String getRepositoriesInfoJson() {
    try {
      ObjectMapper objectMapper = new ObjectMapperWithEscapes();
      // Serializes the repository list given at construction; it does not depend on the handler.
      return objectMapper.writeValueAsString(getRepositoriesInfo());
    } catch (Exception e) {
      log.error("Can't serialize repositoriesInfo to Json. ", e);
      return null;
    }
  }

  @HtmlSafe
  public String getRepoInfoJson() {
    // Passes the user, favourites, permission, watch and token managers that the handler needs to
    // build repo info.
    return repoActionRequestHandler.getRepoInfoJson(gitJiraUsersUtil, favouritesRepoManager,
            permissionManager, repositoryWatchManager, userPatsManager);
  }

  public RepoInfo getRepoInfo() {
    return repoActionRequestHandler.getRepoInfo(gitJiraUsersUtil, favouritesRepoManager,
            permissionManager, repositoryWatchManager, userPatsManager);
  }

  public Collection<BranchHelper.BranchPair> getBranches() {
    return repoActionRequestHandler.getBranches();
  }

  public Collection<BranchHelper.BranchPair> getTags() {
    return repoActionRequestHandler.getTags();
  }

  @HtmlSafe
  public String getBranchesJson() {
    return repoActionRequestHandler.getBranchesJson();
  }

  @HtmlSafe
  public String getTagsJson() {
    return repoActionRequestHandler.getTagsJson();
  }

  @HtmlSafe
  public String getUriForCurrentParams() {
    return createBrowseLocationData().getUri();
  }

  public PullRequestInfoData getPullRequestInfoData() {
    return repoActionRequestHandler.getPullRequestInfoData();
  }

  @HtmlSafe
  public String getPullRequestInfoJson() {
    return getObjectJson(getPullRequestInfoData());
  }

  public List<CompareMode> getCompareModes() {
    // Fixed order: summary, diff, issues; each uses the tab alias and a localized label.
    return Arrays.asList(
            new CompareMode(GitViewerTab.COMPARE_SUMMARY.getAlias(), i18nHelper.getText("git-plugin-viewer.compare.hnav.summary"), null),
            new CompareMode(GitViewerTab.COMPARE_DIFF.getAlias(), i18nHelper.getText("git-plugin-viewer.compare.hnav.diff"), null),
            new CompareMode(GitViewerTab.COMPARE_ISSUES.getAlias(), i18nHelper.getText("git-plugin-viewer.compare.hnav.issues"), null)
    );
  }

  @HtmlSafe
  public String getCompareModesJson() {
    ObjectMapper objectMapper = new ObjectMapperWithEscapes();
    try {
      return objectMapper.writeValueAsString(getCompareModes());
    } catch (Exception e) {
      log.error("Can't serialize compareModes to Json. ", e);
      return null;
    }
  }


  protected BrowseLocationData createBrowseLocationData() {
    // Uses the repository's last commit as the commit for the browse parameters, while the base
    // side comes from the handler's base branch, tag and commit.
    String commitName = getRepoInfo().getLastCommit().name();
    return new BrowseCompareLocationData(
            repoActionRequestHandler.createBrowseParams(null, null, null, null,
                    commitName),
            repoActionRequestHandler.getBaseBranchName(),
            repoActionRequestHandler.getBaseTagName(),
            repoActionRequestHandler.getBaseCommit().name(),
            repoActionRequestHandler.getPullRequestId(),
            repoActionRequestHandler.getIssueKey(),
            compareMode
    );
  }


  /**
   * Shared JSON helper for the pull request data; returns null when serialization fails.
   */
  protected String getObjectJson(Object object) {
    ObjectMapper objectMapper = new ObjectMapperWithEscapes();
    try {
      return objectMapper.writeValueAsString(object);
    } catch (Exception e) {
      log.error("Can't serialize data to Json. ", e);
      return null;
    }
  }
}
