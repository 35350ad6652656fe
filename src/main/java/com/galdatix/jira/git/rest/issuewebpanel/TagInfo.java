/*
 * Serializable description of one tag for the issue panel. The constructor fills everything except
 * the formatted creation date. A caller gets that date from the static getCreationDateFormatted
 * and passes it to setCreationDateFormatted. JAXB reads the fields directly, so their names,
 * isGitViewerEnabled among them, are the serialized names.
 */
package com.galdatix.jira.git.rest.issuewebpanel;

import com.atlassian.jira.timezone.TimeZoneManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One tag as shown in the issue panel: the tag, the commit it points at, its repository, and the
 * tag's message and creator. With FIELD access the fields set the serialized names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TagInfo {

    /**
     * Five M letters give the full month name in SimpleDateFormat. The rest is a two-digit day, a
     * literal comma, a four-digit year and 24-hour hours and minutes.
     */
    private static final String DATE_FORMAT = "MMMMM dd',' yyyy HH:mm";

    private String name;
    private String commitId;
    private int repoId;
    private String repoName;
    /**
     * A primitive: the constructor turns a null Boolean into false.
     */
    private boolean isGitViewerEnabled;
    private String message;
    private String authorName;
    private String authorEmail;
    private String creationDateFormatted;

    public TagInfo() {
    }

    /**
     * creationDateFormatted is not among the arguments and stays null until its setter is called.
     */
    public TagInfo(String name, String commitId, int repoId, String repoName, Boolean isGitViewerEnabled,
                   String message, String authorName, String authorEmail) {
        this.name = name;
        this.commitId = commitId;
        this.repoId = repoId;
        this.repoName = repoName;
        // Boolean.TRUE.equals gives false for null, so there is no unboxing NullPointerException.
        this.isGitViewerEnabled = Boolean.TRUE.equals(isGitViewerEnabled);
        this.message = message;
        this.authorName = authorName;
        this.authorEmail = authorEmail;
    }

    /**
     * The date in the logged-in user's time zone and the given locale; empty for no date.
     */
    public static String getCreationDateFormatted(Date date, TimeZoneManager timeZoneManager, Locale locale) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat per call, because its instances keep mutable state and are not
        // meant to be shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, locale);
        // Formats in the logged-in user's time zone, not the server's, so two users can see
        // different times for the same date.
        sdf.setTimeZone(timeZoneManager.getLoggedInUserTimeZone());
        return sdf.format(date);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public int getRepoId() {
        return repoId;
    }

    public void setRepoId(int repoId) {
        this.repoId = repoId;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    /**
     * Named getIsGitViewerEnabled to match the field; with FIELD access the serialized name comes
     * from the field either way.
     */
    public boolean getIsGitViewerEnabled() {
        return isGitViewerEnabled;
    }

    public void setIsGitViewerEnabled(boolean isGitViewerEnabled) {
        this.isGitViewerEnabled = isGitViewerEnabled;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        this.authorEmail = authorEmail;
    }

    public String getCreationDateFormatted() {
        return creationDateFormatted;
    }

    public void setCreationDateFormatted(String creationDateFormatted) {
        this.creationDateFormatted = creationDateFormatted;
    }
}
