// Stand-in for Jira's DateTimeFormatterFactory implementation: formatters in the default zone and locale.
package com.atlassian.jira.datetime;

import com.atlassian.jira.timezone.TimeZoneManager;

public class StubDateTimeFormatterFactory implements DateTimeFormatterFactory {

    private final TimeZoneManager timeZoneManager;

    public StubDateTimeFormatterFactory(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    @Override
    public DateTimeFormatter formatter() {
        return new StubDateTimeFormatter(timeZoneManager);
    }
}
