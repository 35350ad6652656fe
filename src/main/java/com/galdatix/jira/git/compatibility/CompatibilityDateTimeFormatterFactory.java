/*
 * Produces date-time formatters for a given user, deriving each from one base formatter built at
 * construction and reaching its forUser method by reflection with the user type chosen by the
 * version check against 7.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.users.JiraUserWrapper;
import com.galdatix.jira.git.utils.JiraUtils;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompatibilityDateTimeFormatterFactory {

    private static final Logger log = LoggerFactory.getLogger(CompatibilityDateTimeFormatterFactory.class);

    private final DateTimeFormatter dateTimeFormatterFactory;
    private final boolean isJira7;


    public CompatibilityDateTimeFormatterFactory(DateTimeFormatterFactory dateTimeFormatterFactory,
            JiraUtils jiraUtils) {
        // The base formatter is created once here, and forUser never rebuilds it.
        this.dateTimeFormatterFactory = dateTimeFormatterFactory.formatter();
        isJira7 = jiraUtils.isVersionGreaterOrEqualsThan(7);
    }


    public DateTimeFormatter forUser(JiraUserWrapper user) {
        if (user == null) {
            // With no user to look up, the default zone is used and no reflection runs.
            return dateTimeFormatterFactory.withDefaultZone();
        } else {
            try {
                Method forUser =
                        dateTimeFormatterFactory.getClass().getDeclaredMethod("forUser",
                                isJira7 ? ApplicationUser.class : User.class);
                // Allows the invoke to succeed even when the runtime class or its method is not
                // public.
                forUser.setAccessible(true);
                return (DateTimeFormatter) forUser.invoke(dateTimeFormatterFactory,
                        isJira7 ? user.getApplicationUser() : user.getDirectoryUser());
            } catch (Exception e) {
                log.error("Unable to load DateTimeFormatter", e);
                return null;
            }
        }
    }
}
