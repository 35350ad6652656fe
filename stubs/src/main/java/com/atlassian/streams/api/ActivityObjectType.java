// Stand-in for com.atlassian.streams.api.ActivityObjectType: the kind of object an activity is about.
package com.atlassian.streams.api;

import java.net.URI;

public interface ActivityObjectType {
    String key();

    URI iri();
}
