// Stand-in for com.atlassian.streams.api.ActivityVerb: what was done in an activity.
package com.atlassian.streams.api;

import java.net.URI;

public interface ActivityVerb {
    String key();

    URI iri();
}
