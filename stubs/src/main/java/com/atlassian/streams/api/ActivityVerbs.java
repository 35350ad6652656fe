// Stand-in for com.atlassian.streams.api.ActivityVerbs: the standard activity verbs.
package com.atlassian.streams.api;

import java.net.URI;

public final class ActivityVerbs {
    private static final String BASE = "http://activitystrea.ms/schema/1.0/";

    private ActivityVerbs() {
    }

    /**
     * Only post and like here; the library also has others, such as update().
     */
    public static ActivityVerb post() {
        return verb("post");
    }

    public static ActivityVerb like() {
        return verb("like");
    }

    private static ActivityVerb verb(final String key) {
        final URI iri = URI.create(BASE + key);
        return new ActivityVerb() {
            @Override
            public String key() {
                return key;
            }

            @Override
            public URI iri() {
                return iri;
            }

            @Override
            public String toString() {
                return iri.toString();
            }
        };
    }
}
