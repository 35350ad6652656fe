/*
 * Holds a repository browse position (repository id, branch, tag, commit id and commit name),
 * which JAXB and Jackson map by field, and turns it into a URL query string. getUri passes each
 * text value through encodeQueryParam and adds it with UriBuilder. commitName is carried as data
 * only and never reaches the query.
 */
package com.galdatix.jira.git.gitviewer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties (ignoreUnknown = true)

public class BrowseLocationData {
    public static final String BRANCH_NAME_PARAM = "branchName";
    public static final String TAG_NAME_PARAM = "tagName";
    public static final String REPO_ID_PARAM = "repoId";
    public static final String COMMIT_ID_PARAM = "commitId";
    public static final String PULL_REQUEST_ID_PARAM = "pullRequestId";

    // Charset name handed to URLEncoder in encodeQueryParam; a name the platform rejects would
    // send getUri into its unencoded fallback.
    protected static final String CHARSET = "UTF8";
    protected final Logger log = Logger.getLogger(BrowseLocationData.class);

    @XmlElement
    private long repoId;
    @XmlElement
    private String branchName;
    @XmlElement
    private String tagName;
    @XmlElement
    private String commitName;
    @XmlElement
    private String commitId;

    public BrowseLocationData() {

    }

    // Copies all five fields, commitName included, so a subclass such as BrowsePathLocationData
    // can extend an existing location.
    public BrowseLocationData(BrowseLocationData bld) {
        this.repoId = bld.repoId;
        this.branchName = bld.branchName;
        this.tagName = bld.tagName;
        this.commitName = bld.commitName;
        this.commitId = bld.commitId;
    }

    // Starts from an empty URI, so the result holds only the query part. All four parameters
    // appear even when unset, because encodeQueryParam turns null into an empty string.
    public String getUri() {
        try {
            return UriBuilder
                    .fromUri("")
                    .queryParam(REPO_ID_PARAM, getRepoId())
                    .queryParam(BRANCH_NAME_PARAM, encodeQueryParam(branchName))
                    .queryParam(TAG_NAME_PARAM, encodeQueryParam(tagName))
                    .queryParam(COMMIT_ID_PARAM, encodeQueryParam(commitId))
                    .build().toString();
        } catch (UnsupportedEncodingException e) {
            // Fallback used only when the charset is rejected: values are appended as they stand,
            // with no stripping or encoding.
            log.error(e);
            return new StringBuilder()
                    .append("?" + REPO_ID_PARAM + "=").append(repoId)
                    .append("&").append(BRANCH_NAME_PARAM + "=").append(branchName)
                    .append("&").append(TAG_NAME_PARAM + "=").append(tagName)
                    .append("&").append(COMMIT_ID_PARAM + "=").append(commitId)
                    .toString();
        }
    }

    public String getCommitName() {
        return commitName;
    }

    public void setCommitName(String commitName) {
        this.commitName = commitName;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    public String getCommitId() {
        return commitId;
    }

    // Strips surrounding whitespace and maps null to empty, then form-encodes; for example "
    // feature/x " becomes "feature%2Fx".
    protected String encodeQueryParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(StringUtils.stripToEmpty(value), CHARSET);
    }
}
