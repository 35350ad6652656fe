/*
 * Holds one repository's link templates, plus the type and name of its web link type, as a plain
 * bean that JSON fills through the setters. fillFormatFromOther lays one format over another field
 * by field. isEmpty tells whether any template is left to build links from. LinkFormatRenderer
 * reads the templates through the getters.
 */
package com.galdatix.jira.git.weblinks;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The link formats of one repository: the URL templates of its own web viewer for a changeset, an
 * added, modified or deleted file, a merge request, a branch and a file view, with the web link
 * type they came from. Stored as JSON by ViewLinkFormatDaoImpl, so it keeps bean accessors.
 * The templates hold the placeholders that LinkFormatRenderer replaces.
 */
public class ViewLinkFormat {

    /**
     * Returned by LinkFormatRenderer.getType; it is not a template and isEmpty does not check it.
     */
    private String type;
    /**
     * Read by getRevisionLinkHtml in LinkFormatRenderer, which replaces ${rev}, ${parent},
     * ${branch} and ${num} in it and leaves ${path} empty.
     */
    private String changesetFormat;
    /**
     * Of the three file templates, the added one serves ADD changes and the deleted one DELETE
     * changes; every other change type uses the modified one.
     */
    private String fileAddedFormat;
    private String fileModifiedFormat;
    private String fileDeletedFormat;
    /**
     * Only ${mergerequest} is replaced in this template, and only ${branch} in branchLinkFormat.
     */
    private String mergeRequestFormat;
    private String branchLinkFormat;
    /**
     * Used for copy-source links, filled with the old path of the file.
     */
    private String viewFormat;
    private String name;

    /**
     * For JSON reading.
     */
    public ViewLinkFormat() {
    }

    /**
     * Takes nine positional strings in field order, with type first and name last; swapped
     * arguments still compile, so the order must be kept.
     */
    public ViewLinkFormat(String type, String changesetFormat, String fileAddedFormat, String fileModifiedFormat,
                          String fileDeletedFormat, String mergeRequestFormat, String branchLinkFormat,
                          String viewFormat, String name) {
        this.type = type;
        this.changesetFormat = changesetFormat;
        this.fileAddedFormat = fileAddedFormat;
        this.fileModifiedFormat = fileModifiedFormat;
        this.fileDeletedFormat = fileDeletedFormat;
        this.mergeRequestFormat = mergeRequestFormat;
        this.branchLinkFormat = branchLinkFormat;
        this.viewFormat = viewFormat;
        this.name = name;
    }

    /**
     * Takes every value that the other format has (non-null), keeps its own values for the rest,
     * and returns itself. A null other changes nothing.
     */
    public ViewLinkFormat fillFormatFromOther(ViewLinkFormat other) {
        if (other == null) {
            return this;
        }
        // Only null means unset here: an empty string in other still overwrites, so an other
        // changesetFormat of "" clears this one.
        if (other.type != null) {
            type = other.type;
        }
        if (other.changesetFormat != null) {
            changesetFormat = other.changesetFormat;
        }
        if (other.fileAddedFormat != null) {
            fileAddedFormat = other.fileAddedFormat;
        }
        if (other.fileModifiedFormat != null) {
            fileModifiedFormat = other.fileModifiedFormat;
        }
        if (other.fileDeletedFormat != null) {
            fileDeletedFormat = other.fileDeletedFormat;
        }
        if (other.mergeRequestFormat != null) {
            mergeRequestFormat = other.mergeRequestFormat;
        }
        if (other.branchLinkFormat != null) {
            branchLinkFormat = other.branchLinkFormat;
        }
        if (other.viewFormat != null) {
            viewFormat = other.viewFormat;
        }
        if (other.name != null) {
            name = other.name;
        }
        // Returning this lets calls chain: a.fillFormatFromOther(b).fillFormatFromOther(c) applies
        // b and then c, so c's values win.
        return this;
    }

    /**
     * True when no link template is set (the type and name alone make no link).
     */
    @JsonIgnore
    public boolean isEmpty() {
        // Empty strings count as unset here, unlike in fillFormatFromOther. The JsonIgnore
        // annotation keeps this computed value from being written as an "empty" property.
        return StringUtils.isEmpty(changesetFormat) && StringUtils.isEmpty(fileAddedFormat)
                && StringUtils.isEmpty(fileModifiedFormat) && StringUtils.isEmpty(fileDeletedFormat)
                && StringUtils.isEmpty(mergeRequestFormat) && StringUtils.isEmpty(branchLinkFormat)
                && StringUtils.isEmpty(viewFormat);
    }

    public String getType() {
        return type;
    }

    /**
     * The setters store values as given; nothing is trimmed or checked.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getChangesetFormat() {
        return changesetFormat;
    }

    public void setChangesetFormat(String changesetFormat) {
        this.changesetFormat = changesetFormat;
    }

    public String getFileAddedFormat() {
        return fileAddedFormat;
    }

    public void setFileAddedFormat(String fileAddedFormat) {
        this.fileAddedFormat = fileAddedFormat;
    }

    public String getFileModifiedFormat() {
        return fileModifiedFormat;
    }

    public void setFileModifiedFormat(String fileModifiedFormat) {
        this.fileModifiedFormat = fileModifiedFormat;
    }

    public String getFileDeletedFormat() {
        return fileDeletedFormat;
    }

    public void setFileDeletedFormat(String fileDeletedFormat) {
        this.fileDeletedFormat = fileDeletedFormat;
    }

    public String getMergeRequestFormat() {
        return mergeRequestFormat;
    }

    public void setMergeRequestFormat(String mergeRequestFormat) {
        this.mergeRequestFormat = mergeRequestFormat;
    }

    public String getBranchLinkFormat() {
        return branchLinkFormat;
    }

    public void setBranchLinkFormat(String branchLinkFormat) {
        this.branchLinkFormat = branchLinkFormat;
    }

    public String getViewFormat() {
        return viewFormat;
    }

    public void setViewFormat(String viewFormat) {
        this.viewFormat = viewFormat;
    }

    /**
     * Display name of the web link type.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
