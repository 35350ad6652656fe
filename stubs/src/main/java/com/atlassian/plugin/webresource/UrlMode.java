// Stand-in for com.atlassian.plugin.webresource.UrlMode: whether resource URLs are absolute or relative.
package com.atlassian.plugin.webresource;

public enum UrlMode {
    ABSOLUTE,
    RELATIVE,
    AUTO
}
