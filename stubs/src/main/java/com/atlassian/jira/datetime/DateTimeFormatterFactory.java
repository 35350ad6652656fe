// Stand-in for Jira's DateTimeFormatterFactory: gives the default formatter.
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory {

    DateTimeFormatter formatter();
}
