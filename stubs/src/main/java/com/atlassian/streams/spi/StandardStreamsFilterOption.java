// Stand-in for com.atlassian.streams.spi.StandardStreamsFilterOption: the standard filters of an activity request.
package com.atlassian.streams.spi;

/**
 * The library's enum also has PROJECT_KEY, among others.
 */
public enum StandardStreamsFilterOption {
    ISSUE_KEY("issue-key"),
    USER("user");

    private final String key;

    StandardStreamsFilterOption(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
