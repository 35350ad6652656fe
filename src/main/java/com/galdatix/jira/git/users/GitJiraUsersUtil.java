/*
 * Declares the user lookups the Git integration needs. It maps a commit's author to a Jira user
 * and to AuthorInfo, and finds users by email or username. It pulls the remote or browsing user
 * out of Jira panel requests and browse contexts. It also builds profile and avatar URLs and
 * formats dates as ISO strings in a user's time zone.
 */
package com.galdatix.jira.git.users;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.common.bean.AuthorInfo;

import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.eclipse.jgit.revwalk.RevCommit;

public interface GitJiraUsersUtil {
	
	AuthorInfo getAuthorDataByRevision(RevCommit rev);
	

	AuthorInfo getAuthorInfoByJiraName(String jiraUserName);
	
	ApplicationUser findJiraUserByRevision(RevCommit rev);

	ApplicationUser getUserByEmail(String emailAddress);

	ApplicationUser getUserByUsername(String name);
	
	ApplicationUser extractAssignee(Issue issue);

	@Nullable
    ApplicationUser getRemoteUserFromRequest(final GetActionsRequest request);

	@Nullable
	ApplicationUser getRemoteUserFromRequest(final ShowPanelRequest showPanelRequest);

	ApplicationUser getUserFromBrowseContext(final BrowseContext browseContext);

	String getUserProfileUrl(ApplicationUser user);

	/**
	 * The viewer is the user the avatar is shown to, and the user is the one whose avatar is
	 * wanted.
	 */
	String getUserAvatarUrl(ApplicationUser viewer, ApplicationUser user);
	String getUserAvatarUrl(ApplicationUser user);

	@Nullable
	TimeZone getTimeZoneForUser(@Nullable ApplicationUser applicationUser);

	/**
	 * Either argument may be null.
	 */
	@Nullable
	String formatToIsoForUser(@Nullable Date date, @Nullable ApplicationUser user);

	@Nullable
	String formatToIsoForCurrentUser(Date date);
}
