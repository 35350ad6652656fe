/*
 * Immutable description of one compare-view tab: the constructors set all four fields once and the
 * getters only read them, so a built tab can be shared between views.
 */
package com.galdatix.jira.git.gitviewer.compare;

/**
 * One tab of the compare view: the action alias it opens, its title, and an optional badge (e.g.
 * a count) with the CSS class that marks it.
 */
public class CompareMode {

    private final String alias;
    private final String title;
    private final String badge;
    private final String badgeCls;

    /**
     * Leaves badgeCls null, for a badge that needs no CSS class of its own.
     */
    public CompareMode(String alias, String title, String badge) {
        this(alias, title, badge, null);
    }

    public CompareMode(String alias, String title, String badge, String badgeCls) {
        this.alias = alias;
        this.title = title;
        this.badge = badge;
        this.badgeCls = badgeCls;
    }

    public String getAlias() {
        return alias;
    }

    public String getTitle() {
        return title;
    }

    public String getBadge() {
        return badge;
    }

    public String getBadgeCls() {
        return badgeCls;
    }
}
