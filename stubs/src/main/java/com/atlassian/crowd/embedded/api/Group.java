// Stand-in for Crowd's Group: a named group of users.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
