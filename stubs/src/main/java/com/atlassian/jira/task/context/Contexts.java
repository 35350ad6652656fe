// Stand-in for Jira's task Contexts: builds progress contexts; the null context reports nowhere.
package com.atlassian.jira.task.context;

public class Contexts {

    private static final Context NULL_CONTEXT = new Context() {
    };

    public static Context nullContext() {
        return NULL_CONTEXT;
    }
}
