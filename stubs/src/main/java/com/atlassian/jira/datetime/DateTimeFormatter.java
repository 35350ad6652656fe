// Stand-in for Jira's DateTimeFormatter: writes dates in a style, for a zone and locale; immutable.
package com.atlassian.jira.datetime;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateTimeFormatter {

    DateTimeFormatter forLoggedInUser();

    DateTimeFormatter forUser(ApplicationUser user);

    DateTimeFormatter withStyle(DateTimeStyle style);

    DateTimeFormatter withDefaultZone();

    DateTimeFormatter withSystemZone();

    DateTimeFormatter withZone(TimeZone zone);

    DateTimeFormatter withLocale(Locale locale);

    String format(Date date);

    TimeZone getZone();

    Locale getLocale();

    DateTimeStyle getStyle();
}
