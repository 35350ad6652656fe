/*
 * Defines the activity object type used to mark commit entries, and the filter key the provider
 * checks before it builds a commit feed.
 */
package com.galdatix.jira.git.activitystream;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityObjectTypes;

public class GitActivityObjectTypes {

    private static final ActivityObjectTypes.TypeFactory GIT_TYPES = ActivityObjectTypes.newTypeFactory("http://streams.atlassian.com/syndication/types/");

    public  static final String COMMIT = "commit";
    /**
     * Value the provider looks for in the activity filter's is and not lists to decide whether
     * commits may appear at all.
     */
    public  static final String COMMIT_KEY = "commit:post";

    public static ActivityObjectType commit() {
        return GIT_TYPES.newType(COMMIT);
    }
}
