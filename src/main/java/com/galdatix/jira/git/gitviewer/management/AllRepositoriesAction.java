/*
 * Web action behind the all-repositories page. doValidation adds an error when there is no current
 * user. doExecute builds the repositories list from those the user may access that pass
 * GitViewerFilter and are enabled and active. Each RepoInfo holds the last commit, its author,
 * favourite status and pats details. getRepositories and getRepositoriesDataJson read that list,
 * so they return null until doExecute has run. The remaining getters read the user's stored
 * frontend settings and the base URL for the page.
 */
package com.galdatix.jira.git.gitviewer.management;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.bean.AuthorInfo;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.BaseGitActionSupport;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.GitViewerFilter;
import com.galdatix.jira.git.gitviewer.GitViewerTab;
import com.galdatix.jira.git.users.GitJiraUsersUtil;
import com.galdatix.jira.git.users.frontendsettings.FrontendKey;
import com.galdatix.jira.git.users.frontendsettings.UserFrontendSettingsManager;
import com.galdatix.jira.git.utils.UrlManager;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.eclipse.jgit.revwalk.RevCommit;

public class AllRepositoriesAction extends BaseGitActionSupport {
	private final GitPluginPermissionManager gitPermissionManager;
	private final FavouritesRepoManager favouritesRepoManager;
	private final UserPatsManager userPatsManager;
	private final GitJiraUsersUtil jiraUsersUtil;
	private final UrlManager urlManager;
	private final UserFrontendSettingsManager userFrontendSettingsManager;
	/**
	 * Filled by doExecute; null before it runs.
	 */
	private List<RepoInfo> repositories;

	public AllRepositoriesAction(PluginLicenseManager licenseManager,
								 GitPluginPermissionManager gitPluginPermissionManager,
								 FavouritesRepoManager favouritesRepoManager,
								 UserPatsManager userPatsManager,
								 GitJiraUsersUtil jiraUsersUtil,
								 UrlManager urlManager,
								 UserFrontendSettingsManager userFrontendSettingsManager,
								 BuildProperties buildProperties,
								 PluginAccessor pluginAccessor) {
		super(licenseManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
		this.gitPermissionManager = gitPluginPermissionManager;
		this.favouritesRepoManager = favouritesRepoManager;
		this.userPatsManager = userPatsManager;
		this.jiraUsersUtil = jiraUsersUtil;
		this.urlManager = urlManager;
		this.userFrontendSettingsManager = userFrontendSettingsManager;
	}

	@Override
	public void doValidation() {
		super.doValidation();
		if (gitPermissionManager.getCurrentUser() == null) {
			addErrorMessage(getText("git.error.access.denied.advice"));
		}
	}

	@Override
	public String doExecute() throws Exception {
		// Favourites are copied into a HashSet so that each repository's membership check below is
		// a hash lookup.
		Set<Integer> favourites = new HashSet<>();
		ApplicationUser user = gitPermissionManager.getCurrentUser();
		favourites.addAll(favouritesRepoManager.getFavouriteRepositoriesIds(user));  // favourites fetched beforehand for quickness

		// Keyed by tracked folder id; the lookup below uses manager.getTrackedFolderId().
		Map<Integer, String> userPats = userPatsManager.getPats(gitPermissionManager.getCurrentUser());

		// Collections2.filter returns a view that applies GitViewerFilter.INSTANCE as it is
		// iterated.
		Collection<SingleGitManager> managers =
				Collections2.filter(gitPermissionManager.getAccessedRepositoriesForUser(gitPermissionManager.getCurrentUser()), GitViewerFilter.INSTANCE);

		repositories = new ArrayList<RepoInfo>();
		for (SingleGitManager manager : managers) {
			if(manager.isDisabled() || !manager.isActive()){
				continue;
			}

			RevCommit lastCommit = manager.getLastCommit();
			// The author is looked up only when there is a last commit; otherwise both are null.
			AuthorInfo authorInfo = lastCommit == null ? null : jiraUsersUtil.getAuthorDataByRevision(lastCommit);

			boolean isFavourite = favourites.contains(manager.getId());
			// The seventh argument is the tracked folder id only when isRequireUserPat is
			// Boolean.TRUE (null counts as false) and isExternalRepoApiSupported is non-null. The
			// eighth is null without a tracked folder, otherwise whether the user has a non-empty
			// pat for it. Example: folder 7 with userPats {7:"x"} gives TRUE; with an empty map it
			// gives FALSE.
			RepoInfo info = new RepoInfo(manager, lastCommit, authorInfo, isFavourite, null, null,
                    Boolean.TRUE.equals(manager.isRequireUserPat()) && (manager.isExternalRepoApiSupported() != null) ? manager.getTrackedFolderId() : null,
                    manager.getTrackedFolderId() == null ? null : Boolean.valueOf(!StringUtils.isEmpty(userPats.get(manager.getTrackedFolderId()))));

			repositories.add(info);
		}

		return "success";
	}

	public Collection<RepoInfo> getRepositories() {
		return repositories;
	}

	public boolean isCurrentUserAdmin(){
		return gitPermissionManager.hasAdminAccess();
	}
	/**
	 * Appends the fixed admin repositories page path to the base URL.
	 */
	public String getAdminRepositoriesLink() {
		return urlManager.getJiraBaseUrl()+"/secure/ViewGitRepositories.jspa";
	}

	public String getUserFrontendSettings() {
		return userFrontendSettingsManager.getFrontendSettings(getGitPluginPermissionManager().getCurrentUser(), FrontendKey.GITVIEWER_PAGE_ALL_REPOS__ALL_REPOS_LIST);
	}

	/**
	 * getByIdOrDefault turns a missing or unknown stored tab id into the default tab.
	 */
	public String getLastSelectedGitViewerTabUrl() {
		String lastSelectedId = userFrontendSettingsManager.getFrontendSettings(getGitPluginPermissionManager().getCurrentUser(), FrontendKey.GITVIEWER_PAGE_SELECTED_TAB);
		GitViewerTab gitViewerTab = GitViewerTab.getByIdOrDefault(lastSelectedId);
		return gitViewerTab.getUrl();
	}

	@HtmlSafe
	public String getRepositoriesDataJson() {
		ObjectMapper objectMapper = new ObjectMapperWithEscapes();

		objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		SimpleModule module = new SimpleModule(this.getClass().getName() + ".dataJsonModule", new Version(0, 0, 0, null));
		module.addSerializer(RevCommit.class, new JsonSerializer<RevCommit>() {
			@Override
			public void serialize(RevCommit value, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
				jgen.writeStartObject();
				jgen.writeStringField("name", value.name());
				// getCommitTime is in seconds and Date expects milliseconds. The 1000L literal
				// makes the product a long, since 1,000,000,000 s becomes 1,000,000,000,000 ms,
				// which is beyond int range.
				jgen.writeStringField("lastCommitTimeIso", jiraUsersUtil.formatToIsoForCurrentUser(new Date(value.getCommitTime() * 1000L)));
				jgen.writeNumberField("lastCommitTimestamp", value.getCommitTime());
				jgen.writeEndObject();
			}
		});

		objectMapper.registerModule(module);

		try {
			return objectMapper.writeValueAsString(getRepositories());
		} catch (Exception e) {
			log.error("Can't serialize repositories info to Json. ", e);
			return null;
		}
	}
}
