/*
 * Turns RevisionData into JSON through one Gson instance that is created when the class loads and
 * reused for every call.
 */
package com.galdatix.jira.git.utils.json;

import com.google.gson.Gson;
import com.galdatix.jira.git.issuetabpanels.changes.RevisionData;

/**
 * Holds a single shared Gson instance.
 */
public class GsonHolder {

    private static final Gson INSTANCE = new Gson();

    public static String toJson(RevisionData data) {
        return INSTANCE.toJson(data);
    }

}
