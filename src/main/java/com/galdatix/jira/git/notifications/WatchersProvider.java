/*
 * Works out who should hear about commits. getRepoSubscribers unions the repository watchers with
 * the users the issue's notification scheme would notify about an update. getIssueSubscribers
 * returns only those scheme users, optionally without the acting user. Scheme recipients come from
 * a synthetic issue-updated event, so the people who get update mail count as issue subscribers.
 */
package com.galdatix.jira.git.notifications;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

public class WatchersProvider {

    private final RepositoryWatchManager repositoryWatchManager;
    private final NotificationSchemeManager notificationSchemeManager;
    private final UserPreferencesManager preferencesManager;
    private final IssueService issueService;

    public WatchersProvider(RepositoryWatchManager repositoryWatchManager,
            NotificationSchemeManager notificationSchemeManager,
            UserPreferencesManager preferencesManager,
            IssueService issueService) {
        this.repositoryWatchManager = repositoryWatchManager;
        this.notificationSchemeManager = notificationSchemeManager;
        this.preferencesManager = preferencesManager;
        this.issueService = issueService;
    }

    /**
     * Without an issue only repository watchers count; otherwise both lists are merged and
     * deduplicated by user name.
     */
    public Collection<ApplicationUser> getRepoSubscribers(Issue issue, SingleGitManager singleGitManager) {
        Collection<ApplicationUser> repoWatchers = getRepositoryWatchers(singleGitManager);

        if (issue == null) {
            return repoWatchers;
        }

        List<ApplicationUser> issueWatchers = getIssueSubsribers(issue);
        return getUniqueWatchers(repoWatchers, issueWatchers);
    }

    /**
     * Returns the scheme recipients minus currentUser, unless currentUser is null or has
     * 'user.notify.own.changes' set; a null issue gives an empty list.
     */
    public Collection<ApplicationUser> getIssueSubscribers(Issue issue, ApplicationUser currentUser) {
        if (issue == null) {
            return Collections.emptyList();
        }
        List<ApplicationUser> issueWatchers = getIssueSubsribers(issue);
        return getFilterNonOwnListeners(issueWatchers, currentUser);
    }

    @SuppressWarnings("deprecation")
    private List<ApplicationUser> getIssueSubsribers(Issue issue){
        List<ApplicationUser> result = new ArrayList<ApplicationUser>();
        // The event carries no parameters and no acting user; it is used only to ask the
        // notification scheme who is notified when this issue is updated.
        IssueEvent issueEvent = new IssueEvent(issue, Collections.EMPTY_MAP, (ApplicationUser)null, EventType.ISSUE_UPDATED_ID);
        for(NotificationRecipient notificationRecipient : notificationSchemeManager.getRecipients(issueEvent))
        {
            ApplicationUser recipientUser = notificationRecipient.getUser();
            // Recipients that carry no user are dropped, as the result holds users only.
            if (recipientUser != null)
            {
                result.add(recipientUser);
            }
        }
        return result;
    }

    private Collection<ApplicationUser> getRepositoryWatchers(SingleGitManager singleGitManager) {
        return repositoryWatchManager.getWatchers(singleGitManager.getId());
    }

    private Collection<ApplicationUser> getUniqueWatchers(Collection<ApplicationUser> users1, Collection<ApplicationUser> users2) {
        // A TreeSet ordered by getName treats two users with the same name as one and keeps the
        // first added, so repository watchers take precedence over issue recipients. The result is
        // sorted by name.
        Set<ApplicationUser> uniqueWatchers = new TreeSet<ApplicationUser>(new Comparator<ApplicationUser>() {
            public int compare(ApplicationUser o1, ApplicationUser o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        uniqueWatchers.addAll(users1);
        uniqueWatchers.addAll(users2);
        return uniqueWatchers;
    }

    private Collection<ApplicationUser> getFilterNonOwnListeners(
            Collection<ApplicationUser> users,
            final ApplicationUser currentUser
    ) {
        final boolean notifyMe = currentUser == null ||
                preferencesManager.getPreferences(currentUser).getBoolean("user.notify.own.changes");

        // Collections2.filter returns a live filtered view of users, not a copy. With notifyMe
        // true every user passes; otherwise only currentUser is removed.
        return Collections2.filter(users, new Predicate<ApplicationUser>() {
            @Override
            public boolean apply(@Nullable ApplicationUser applicationUser) {
                return notifyMe || !currentUser.equals(applicationUser);
            }
        });
    }
}
