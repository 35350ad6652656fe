/*
 * Builds the context for the development panel on an issue. It collects the issue key, base URL,
 * code-review data, the user's accessible repositories, licence state, branch-name template and
 * two link flags into one map. That map is serialised to a single JSON string and returned
 * alongside a running panel number.
 */
package com.galdatix.jira.git.issuewebpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.comments.reviewtab.CodeReviewService;
import com.galdatix.jira.git.comments.reviewtab.CodeReviewTabData;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.globalsettings.ProjectSettingsManager;
import com.galdatix.jira.git.licensing.LicensingUtils;
import com.galdatix.jira.git.rest.Repository;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class DevelopmentPanelProvider {

	/**
	 * A reduced view of a repository that copies only its id and display name out of a GitManager
	 * at construction.
	 */
	static class RepositoryNarrowed{
		private Integer id;
		private String displayName;

		public RepositoryNarrowed(GitManager repository) {
			id = repository.getId();
			displayName = repository.getDisplayName();
		}

		public Integer getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * A Guava Function that wraps each SingleGitManager in a RepositoryNarrowed, for use with
		 * Collections2.transform and similar views.
		 */
		public static final Function<SingleGitManager, RepositoryNarrowed> TRANSFORM_BY_CONSTRUCTOR = new Function<SingleGitManager, RepositoryNarrowed>() {
		@Nullable
			@Override
			public RepositoryNarrowed apply(@Nullable SingleGitManager input) {
				return new RepositoryNarrowed(input);
			}
		};
	}


	private static Logger log = Logger.getLogger(DevelopmentPanelProvider.class);

	private final WebResourceUrlProvider webResourceUrlProvider;
	private final BuildProperties buildProperties;
	private final CodeReviewService codeReviewService;
	private final GitPluginPermissionManager permissionManager;
	private final PluginLicenseManager licenseManager;
	private final GlobalSettingsManager globalSettingsManager;
	private final ProjectSettingsManager projectSettingsManager;

	/**
	 * Shared by every call on this instance. incrementAndGet gives the first panel 1, the next 2,
	 * and so on, and stays distinct under concurrent renders.
	 */
	private final AtomicInteger panelNum = new AtomicInteger(0);

	public DevelopmentPanelProvider(WebResourceUrlProvider webResourceUrlProvider,
			BuildProperties buildProperties, CodeReviewService codeReviewService,
			GitPluginPermissionManager permissionManager, PluginLicenseManager licenseManager, 
			GlobalSettingsManager globalSettingsManager, ProjectSettingsManager projectSettingsManager) {
		this.webResourceUrlProvider = webResourceUrlProvider;
		this.buildProperties = buildProperties;
		this.codeReviewService = codeReviewService;
		this.permissionManager = permissionManager;
		this.licenseManager = licenseManager;
		this.globalSettingsManager = globalSettingsManager;
		this.projectSettingsManager = projectSettingsManager;
	}


	/**
	 * The map must hold the Issue under "issue". Any exception thrown while building the context,
	 * checked or not, is rethrown unchecked through Throwables.propagate.
	 */
	public Map<String, Object> getContextMap(ApplicationUser user, Map<String, Object> map) {
		try {
			Issue issue = (Issue) map.get("issue");
			
			String issueKey = issue.getKey();
      String baseUrl = webResourceUrlProvider.getBaseUrl();

			CodeReviewTabData data = codeReviewService.getData(issue, user);
			
			
			// get list of accessible repositories for the current user
			
			Collection<SingleGitManager> accessibleRepositories 
				= permissionManager.getAccessedRepositoriesForUser(user);
			// Collections2.transform returns a lazy view, so each Repository is built only when
			// Jackson iterates the collection inside getInfoJson.
			Collection<Repository> repositories = Collections2.transform(accessibleRepositories, Repository.TRANSFORM_BY_CONSTRUCTOR);			

			Map<String, Object> info = new HashMap<String, Object>();
			info.put("baseUrl", baseUrl);
			info.put("issueKey", issueKey);
			info.put("pluginKey", buildProperties.getPluginKey());
			info.put("pullRequestsInfo", data);
			info.put("repositories", repositories);

			info.put("isLicensed", LicensingUtils.isLicensed(licenseManager));
			
			info.put("branchNameTemplate", globalSettingsManager.getBranchNameTemplate());
			
			// Repositories mapped to the issue's project are checked against
			// permissionManager.getCurrentUser(), not against the user argument.
			Collection<SingleGitManager> validRepositories = permissionManager.getRepositoriesForProject(issue.getProjectId(), permissionManager.getCurrentUser());
			// Also a lazy view. isEmpty applies the predicate only until it finds a match, so
			// showCompareLink is true as soon as one project repository has the source diff view
			// enabled.
			validRepositories = Collections2.filter(validRepositories, SingleGitManager.IS_SOURCE_DIFF_VIEW_ENABLED);
			info.put("showCompareLink", !validRepositories.isEmpty());
			
			// The global setting is checked first and short-circuits. Boolean.TRUE.equals treats a
			// null project value as false. For example, global false and project null give false,
			// while global false and project TRUE give true.
			info.put("showRollUpTabLink", globalSettingsManager.getShowRollUpIssueTab() || 
					Boolean.TRUE.equals(projectSettingsManager.getSettingsOfProject(issue.getProjectObject().getId()).getShowRollUpIssueTab()));
			
			Map<String, Object> contextMap = new HashMap<String, Object>();
			// This is null when serialisation fails, because getInfoJson logs the error and
			// returns null instead of throwing.
			contextMap.put("infoJson", getInfoJson(info));
			contextMap.put("panelNum", panelNum.incrementAndGet());

			return contextMap;
		} catch (Exception ex) {
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * A new ObjectMapperWithEscapes is created on every call. On any serialisation error it logs
	 * and returns null, so the panel still receives a context map.
	 */
	private String getInfoJson(Map<String, Object> info) {
		ObjectMapper objectMapper = new ObjectMapperWithEscapes();
		try {
			return objectMapper.writeValueAsString(info);
		} catch (Exception e) {
			log.error("Can't serialize webPanel data to Json. ", e);
			return null;
		}
	}
}
