// Stand-in for Jira's DateTimeFormatter implementation: SimpleDateFormat patterns per style, relative styles against now.
package com.atlassian.jira.datetime;

import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Patterns: TIME "h:mm a", DATE and DATE_PICKER "dd/MMM/yy", COMPLETE and DATE_TIME_PICKER
 * "dd/MMM/yy h:mm a", ISO_8601_DATE "yyyy-MM-dd", ISO_8601_DATE_TIME
 * "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", RSS_RFC822_DATE_TIME "EEE, d MMM yyyy HH:mm:ss Z" (US).
 * The relative styles write "Just now", "N minutes ago", "Today", "Yesterday" or the weekday for
 * the last week, and fall back to the absolute style for older dates. The default style is
 * RELATIVE, the default zone the TimeZoneManager's default zone.
 */
public class StubDateTimeFormatter implements DateTimeFormatter {

    private final TimeZoneManager timeZoneManager;
    private final TimeZone zone;
    private final Locale locale;
    private final DateTimeStyle style;

    public StubDateTimeFormatter(TimeZoneManager timeZoneManager) {
        this(timeZoneManager, null, Locale.getDefault(), DateTimeStyle.RELATIVE);
    }

    private StubDateTimeFormatter(TimeZoneManager timeZoneManager, TimeZone zone, Locale locale, DateTimeStyle style) {
        this.timeZoneManager = timeZoneManager;
        this.zone = zone;
        this.locale = locale;
        this.style = style;
    }

    @Override
    public DateTimeFormatter forLoggedInUser() {
        // In forLoggedInUser and forUser only the zone follows the user and the locale stays as
        // set, while Jira's formatter also takes the user's locale.
        return new StubDateTimeFormatter(timeZoneManager, timeZoneManager.getLoggedInUserTimeZone(), locale, style);
    }

    @Override
    public DateTimeFormatter forUser(ApplicationUser user) {
        TimeZone userZone = user == null ? timeZoneManager.getDefaultTimezone() : timeZoneManager.getTimeZoneforUser(user);
        return new StubDateTimeFormatter(timeZoneManager, userZone, locale, style);
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle style) {
        return new StubDateTimeFormatter(timeZoneManager, zone, locale, style);
    }

    @Override
    public DateTimeFormatter withDefaultZone() {
        return new StubDateTimeFormatter(timeZoneManager, null, locale, style);
    }

    @Override
    public DateTimeFormatter withSystemZone() {
        return new StubDateTimeFormatter(timeZoneManager, TimeZone.getDefault(), locale, style);
    }

    @Override
    public DateTimeFormatter withZone(TimeZone zone) {
        return new StubDateTimeFormatter(timeZoneManager, zone, locale, style);
    }

    @Override
    public DateTimeFormatter withLocale(Locale locale) {
        return new StubDateTimeFormatter(timeZoneManager, zone, locale, style);
    }

    @Override
    public TimeZone getZone() {
        return zone != null ? zone : timeZoneManager.getDefaultTimezone();
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public DateTimeStyle getStyle() {
        return style;
    }

    @Override
    public String format(Date date) {
        if (date == null) {
            return null;
        }
        // The patterns are fixed here, while Jira reads its date formats from its look-and-feel
        // settings.
        switch (style) {
            case TIME:
                return pattern("h:mm a", date);
            case DATE:
            case DATE_PICKER:
                return pattern("dd/MMM/yy", date);
            case COMPLETE:
            case DATE_TIME_PICKER:
                return pattern("dd/MMM/yy h:mm a", date);
            case ISO_8601_DATE:
                return pattern("yyyy-MM-dd", date);
            case ISO_8601_DATE_TIME:
                return pattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", date);
            case RSS_RFC822_DATE_TIME: {
                SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                format.setTimeZone(getZone());
                return format.format(date);
            }
            default:
                return relative(date);
        }
    }

    private String pattern(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(getZone());
        return format.format(date);
    }

    private String relative(Date date) {
        long now = System.currentTimeMillis();
        long ago = now - date.getTime();
        boolean withTime = style != DateTimeStyle.RELATIVE_WITHOUT_TIME;
        if (style == DateTimeStyle.RELATIVE && ago >= 0 && ago < 60_000L) {
            // These relative words stay English whatever the locale, while Jira takes them from
            // its translations.
            return "Just now";
        }
        if (style == DateTimeStyle.RELATIVE && ago >= 0 && ago < 3_600_000L) {
            long minutes = ago / 60_000L;
            return minutes == 1 ? "1 minute ago" : minutes + " minutes ago";
        }
        Calendar today = Calendar.getInstance(getZone(), locale);
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long startOfToday = today.getTimeInMillis();
        long day = 24L * 3_600_000L;
        String time = withTime ? " " + pattern("h:mm a", date) : "";
        if (date.getTime() >= startOfToday && date.getTime() < startOfToday + day) {
            if (style == DateTimeStyle.RELATIVE_WITH_TIME_ONLY) {
                return pattern("h:mm a", date);
            }
            return "Today" + time;
        }
        if (date.getTime() >= startOfToday - day && date.getTime() < startOfToday) {
            return "Yesterday" + time;
        }
        if (date.getTime() >= startOfToday - 6 * day && date.getTime() < startOfToday) {
            return pattern("EEEE", date) + time;
        }
        return withTime ? pattern("dd/MMM/yy h:mm a", date) : pattern("dd/MMM/yy", date);
    }

    @Override
    public String toString() {
        return "StubDateTimeFormatter[" + style + ", " + getZone().getID() + ", " + locale + "]";
    }
}
