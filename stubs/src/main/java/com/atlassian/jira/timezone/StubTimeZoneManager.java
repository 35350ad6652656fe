// Stand-in for Jira's TimeZoneManager implementation: one default zone, per-user zones the host may set.
package com.atlassian.jira.timezone;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The default zone is the system property "jira.timezone" when set, else the JVM's zone. Users
 * are told apart by user name.
 */
public class StubTimeZoneManager implements TimeZoneManager {

    private final JiraAuthenticationContext authenticationContext;
    private final Map<String, TimeZone> userZones = new ConcurrentHashMap<String, TimeZone>();
    private volatile TimeZone defaultZone;

    public StubTimeZoneManager(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
        String id = System.getProperty("jira.timezone");
        this.defaultZone = id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public void setDefaultTimezone(TimeZone zone) {
        this.defaultZone = zone;
    }

    public void setUserTimeZone(String userName, TimeZone zone) {
        if (zone == null) {
            userZones.remove(userName);
        } else {
            userZones.put(userName, zone);
        }
    }

    @Override
    public TimeZone getLoggedInUserTimeZone() {
        return getTimeZoneforUser(authenticationContext.getLoggedInUser());
    }

    @Override
    public TimeZone getTimeZoneforUser(ApplicationUser user) {
        if (user != null && user.getName() != null) {
            TimeZone zone = userZones.get(user.getName());
            if (zone != null) {
                return zone;
            }
        }
        return defaultZone;
    }

    @Override
    public TimeZone getDefaultTimezone() {
        return defaultZone;
    }
}
