/*
 * Describes one kind of web link by key and display name, wrapping a ViewLinkFormat built from the
 * given URL templates. Each FormatHtml getter passes through to the matching field of that format.
 */
package com.galdatix.jira.git.weblinks;

public class WebLinkType {

    private final String key;
    private final String name;
    private final ViewLinkFormat viewLinkFormat;

    public WebLinkType(String key, String name, String makeViewUrl, String makeChangesetUrl, String makeFileAddedUrl, String makeFileModifiedUrl, String makeFileDeletedUrl, String makeMergeRequestUrl, String makeBranchLinkUrl) {
        super();
        this.key = key;
        this.name = name;
        // The arguments are reordered for ViewLinkFormat. The key goes first, the changeset to
        // branch-link URLs follow in order, and the view URL comes next to last, just before the
        // name. A change in either signature has to be matched up by name, not by position.
        this.viewLinkFormat = new ViewLinkFormat(key, makeChangesetUrl, makeFileAddedUrl, makeFileModifiedUrl,
                                                 makeFileDeletedUrl, makeMergeRequestUrl, makeBranchLinkUrl, makeViewUrl, name);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getChangesetFormatHtml() {
        return viewLinkFormat.getChangesetFormat();
    }

    public String getFileAddedFormatHtml() {
        return viewLinkFormat.getFileAddedFormat();
    }

    public String getViewFormatHtml() {
        return viewLinkFormat.getViewFormat();
    }

    public String getFileModifiedFormatHtml() {
        return viewLinkFormat.getFileModifiedFormat();
    }

    public String getFileDeletedFormatHtml() {
        return viewLinkFormat.getFileDeletedFormat();
    }

    public String getMergeRequestFormatHtml() {
        return viewLinkFormat.getMergeRequestFormat();
    }
    public String getBranchLinkFormatHtml() {
        return viewLinkFormat.getBranchLinkFormat();
    }
}
