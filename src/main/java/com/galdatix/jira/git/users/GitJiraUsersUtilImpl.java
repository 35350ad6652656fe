/*
 * Resolves commit authors to Jira users by the author's email and wraps the result in AuthorInfo.
 * Jira user data fills AuthorInfo when a match exists, and the raw Git identity fills it when none
 * does. Avatar URLs go through AvatarService, with the current user as viewer by default. Profile
 * URLs are built from the Jira base URL. Dates are formatted with the ISO date-time-with-zone
 * pattern in a user's time zone.
 */
package com.galdatix.jira.git.users;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.alnodex.common.bean.AuthorInfo;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.utils.UrlManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

public class GitJiraUsersUtilImpl implements GitJiraUsersUtil {
	
	private static Logger log = Logger.getLogger(GitJiraUsersUtilImpl.class);

	private final AvatarService avatarService;
    private final UserSearchService userSearchService;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final TimeZoneManager timeZoneManager;
    private final UrlManager urlManager;


	public GitJiraUsersUtilImpl(AvatarService avatarService, UserSearchService userSearchService,
                                GitPluginPermissionManager gitPluginPermissionManager,
                                TimeZoneManager timeZoneManager,
                                UrlManager urlManager) {
		this.avatarService = avatarService;
		this.userSearchService = userSearchService;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.timeZoneManager = timeZoneManager;
        this.urlManager = urlManager;
    }

	/**
	 * When no Jira account matches the author email, the flag is false. The Git author name and
	 * email are used, username and profile URL stay null, and the avatar is the fixed placeholder
	 * returned for a null user.
	 */
	public AuthorInfo getAuthorDataByRevision(RevCommit rev) {
		ApplicationUser jiraUser = findJiraUserByRevision(rev);
		return jiraUser != null ?
				getAuthorInfoByJiraUser(jiraUser) :
				new AuthorInfo(false, rev.getAuthorIdent().getName(), null, getUserAvatarUrl((ApplicationUser) null), null, rev.getAuthorIdent().getEmailAddress());
	}

	/**
	 * For an unknown username, the given name itself becomes the display name. Username, profile
	 * and email stay null.
	 */
	public AuthorInfo getAuthorInfoByJiraName(String jiraUserName) {
		ApplicationUser jiraUser = UserUtils.getUser(jiraUserName);
		return jiraUser != null ?
				getAuthorInfoByJiraUser(jiraUser) :
				new AuthorInfo(false, jiraUserName, null, getUserAvatarUrl((ApplicationUser) null), null, null);
	}

	public ApplicationUser findJiraUserByRevision(RevCommit rev){
		final PersonIdent authorIdent = rev.getAuthorIdent();			
		return getUserByEmail(authorIdent.getEmailAddress());
	}

	/**
	 * Takes the first user the search returns. If several accounts share the email, the search's
	 * iteration order picks the match. An empty result gives null.
	 */
	public ApplicationUser getUserByEmail(String email){
		final Iterator<ApplicationUser> iterator = userSearchService.findUsersByEmail(email).iterator();
		if(iterator.hasNext()){
			return iterator.next(); 
		} 
		return null;
	}

    @Override
    public ApplicationUser getUserByUsername(String name) {
        return UserUtils.getUser(name);
    }

	@Override
	public ApplicationUser extractAssignee(Issue issue) {
		return issue.getAssignee();
	}

	@Override
	public String getUserProfileUrl(final ApplicationUser user) {
		// The result is the Jira base URL plus the ViewProfile.jspa path with the username as the
		// name parameter. A null user yields null rather than a URL.
		return user == null ? null : String.format("%s/secure/ViewProfile.jspa?name=%s", urlManager.getJiraBaseUrl(), user.getName());
	}

	@Override
	public String getUserAvatarUrl(ApplicationUser user) {
		// The logged-in user is the viewer, so with nobody logged in this falls through to the
		// placeholder avatar.
		return getUserAvatarUrl(gitPluginPermissionManager.getCurrentUser(), user);
	}
	@Override
	public String getUserAvatarUrl(final ApplicationUser viewer, final ApplicationUser user) {
		// AvatarService is only consulted when both users are present. Otherwise a fixed Gravatar
		// "mystery person" URL is returned.
		return user == null || viewer == null ? "https://secure.gravatar.com/avatar/unknown?d=mm" : avatarService.getAvatarURL(viewer, user).toString();
	}

	@Nullable
    public ApplicationUser getRemoteUserFromRequest(final GetActionsRequest request) {
        return request.remoteUser();
    }

	@Override
	@Nullable
	public ApplicationUser getRemoteUserFromRequest(ShowPanelRequest request) {
		return request.remoteUser();
	}

	@Override
	public ApplicationUser getUserFromBrowseContext(BrowseContext context) {
		return context.getUser();
	}

	@Override
	@Nullable
	public TimeZone getTimeZoneForUser(@Nullable ApplicationUser applicationUser) {
		if (applicationUser == null) {
			return null;
		}
		return timeZoneManager.getTimeZoneforUser(applicationUser);
	}

	@Override
	@Nullable
	public String formatToIsoForUser(@Nullable Date date, @Nullable ApplicationUser user) {
		// A null user leaves the time zone null, so formatIso keeps the formatter's default, the
		// JVM default zone.
		return formatIso(date, user == null ? null : getTimeZoneForUser(user));
	}

	@Override
	@Nullable
	public String formatToIsoForCurrentUser(Date date) {
		// Uses the logged-in user's zone from TimeZoneManager rather than looking the user up
		// first.
		return formatIso(date, timeZoneManager.getLoggedInUserTimeZone());
	}

	/**
	 * Marks the author as a known Jira user. Avatar and profile URLs are derived from the same
	 * account.
	 */
	private AuthorInfo getAuthorInfoByJiraUser(ApplicationUser jiraUser) {
		return new AuthorInfo(true, jiraUser.getDisplayName(), jiraUser.getName(),
                getUserAvatarUrl(jiraUser), getUserProfileUrl(jiraUser), jiraUser.getEmailAddress());
	}

	@Nullable
	public static String formatIso(@Nullable Date date, @Nullable TimeZone timeZone) {
		if (date == null) {
			return null;
		}
		// A new SimpleDateFormat is built per call because SimpleDateFormat is not thread-safe and
		// must not be shared. The commons-lang ISO pattern is reused here with it.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern());
		if (timeZone != null) {
			simpleDateFormat.setTimeZone(timeZone);
		}
		return simpleDateFormat.format(date);
	}
}
