// Stand-in for Jira's SimpleLink: a menu link (id, label, title, icon, style, URL, access key).
package com.atlassian.jira.plugin.webfragment.model;

public interface SimpleLink {

    String getId();

    String getLabel();

    String getTitle();

    String getIconUrl();

    String getStyleClass();

    String getUrl();

    String getAccessKey();
}
