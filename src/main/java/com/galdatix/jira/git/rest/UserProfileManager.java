/*
 * Reads and writes one per-user boolean, the commit-email preference, through UserSettingsManager.
 * The no-argument getter and the setter look up the logged-in user at the moment they are called,
 * so they act on whoever is logged in for the current request. The overload that takes an
 * ApplicationUser reads the flag for any given user.
 */
package com.galdatix.jira.git.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.users.settings.SettingsKey;
import com.galdatix.jira.git.users.settings.UserSettingsManager;

import org.apache.commons.lang.BooleanUtils;

public class UserProfileManager {
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserSettingsManager userSettingsManager;

    public UserProfileManager(JiraAuthenticationContext jiraAuthenticationContext, UserSettingsManager userSettingsManager) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userSettingsManager = userSettingsManager;
    }

    public boolean getSendCommitEmails(){
        return getSendCommitEmails(jiraAuthenticationContext.getLoggedInUser());
    }

    public void setSendCommitEmails(boolean sendCommitEmails){
        userSettingsManager.setSettings(jiraAuthenticationContext.getLoggedInUser(),
                SettingsKey.USER_PROFILE__SEND_COMMIT_EMAILS, sendCommitEmails);
    }

    public boolean getSendCommitEmails(ApplicationUser user) {
        // A missing setting comes back as false because BooleanUtils.isTrue treats null as false.
        // The cast means a stored value that is not a Boolean would throw ClassCastException.
        return BooleanUtils.isTrue((Boolean) userSettingsManager.getSettings(user, SettingsKey.USER_PROFILE__SEND_COMMIT_EMAILS));
    }

}
