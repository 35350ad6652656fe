/*
 * Carries the state of a compare page, meaning the location inherited from the parent plus a base
 * branch, tag or commit, an optional pull request id, an issue key and a compare mode, and turns
 * it into a page address. The copy constructor takes every parent field from an existing location
 * and adds the compare fields. getUri extends the parent address with query parameters for the
 * base branch and tag, and for the pull request id and issue key when set. The base commit name
 * and compare mode are serialized but never written into the address.
 */
package com.galdatix.jira.git.gitviewer.compare;

import com.galdatix.jira.git.gitviewer.BrowseLocationData;

import java.io.UnsupportedEncodingException;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown= true)
public class BrowseCompareLocationData extends BrowseLocationData {
    /**
     * Query parameter names shared by getUri's builder path and its fallback path, so both produce
     * the same keys.
     */
    public static final String BASE_BRANCH_NAME_PARAM = "baseBranchName";
    public static final String BASE_TAG_NAME_PARAM = "baseTagName";
    public static final String PULL_REQUEST_ID_PARAM = "pullRequestId";
    public static final String ISSUE_KEY_PARAM = "issueKey";

    public BrowseCompareLocationData() {
    }

    /**
     * The parent copy runs first. The compare fields are then set exactly as passed, with nulls
     * kept.
     */
    public BrowseCompareLocationData(
            BrowseLocationData browseLocationData,
            String baseBranchName,
            String baseTagName,
            String baseCommitName,
            Integer pullRequestId,
            String issueKey,
            String compareMode
    ) {
        super(browseLocationData);
        this.baseBranchName = baseBranchName;
        this.baseTagName = baseTagName;
        this.baseCommitName = baseCommitName;
        this.pullRequestId = pullRequestId;
        this.issueKey = issueKey;
        this.compareMode = compareMode;
    }

    public Integer getPullRequestId() {
        return pullRequestId;
    }

    public void setPullRequestId(Integer pullRequestId) {
        this.pullRequestId = pullRequestId;
    }

    public String getBaseBranchName() {
        return baseBranchName;
    }

    public void setBaseBranchName(String baseBranchName) {
        this.baseBranchName = baseBranchName;
    }

    public String getBaseTagName() {
        return baseTagName;
    }

    public void setBaseTagName(String baseTagName) {
        this.baseTagName = baseTagName;
    }

    public String getBaseCommitName() {
        return baseCommitName;
    }

    public void setBaseCommitName(String baseCommitName) {
        this.baseCommitName = baseCommitName;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getCompareMode() {
        return compareMode;
    }

    public void setCompareMode(String compareMode) {
        this.compareMode = compareMode;
    }

    @Override
    public String getUri() {
        // A null parent address becomes an empty string, so UriBuilder always receives a non-null
        // base.
        String parentUri = StringUtils.stripToEmpty(super.getUri());
        try {
            // Base branch and base tag parameters are always added, even when blank. The pull
            // request id and issue key are added only when non-null.
            UriBuilder builder = UriBuilder.fromUri(parentUri)
                    .queryParam(BASE_BRANCH_NAME_PARAM, encodeQueryParam(baseBranchName))
                    .queryParam(BASE_TAG_NAME_PARAM, encodeQueryParam(baseTagName));
            if (pullRequestId != null) {
                // The id is an Integer and is added without encodeQueryParam, unlike the string
                // values.
                builder.queryParam(PULL_REQUEST_ID_PARAM, pullRequestId);
            }
            if (issueKey != null) {
                builder.queryParam(ISSUE_KEY_PARAM, encodeQueryParam(issueKey));
            }
            return builder.build().toString();
        } catch (UnsupportedEncodingException e) {
            log.error(e);
            StringBuilder uri = new StringBuilder(parentUri);
            uri.append('&').append(BASE_BRANCH_NAME_PARAM).append('=').append(baseBranchName);
            uri.append('&').append(BASE_TAG_NAME_PARAM).append('=').append(baseTagName);
            if (pullRequestId != null) {
                uri.append('&').append(PULL_REQUEST_ID_PARAM).append('=').append(pullRequestId);
            }
            if (issueKey != null) {
                uri.append('&').append(ISSUE_KEY_PARAM).append('=').append(issueKey);
            }
            return uri.toString();
        }
    }


    /**
     * Fields carry XmlElement so that baseCommitName and compareMode are serialized even though
     * getUri leaves them out.
     */
    @XmlElement
    private String baseBranchName;

    @XmlElement
    private String baseTagName;
    @XmlElement
    private String baseCommitName;

    @XmlElement
    private Integer pullRequestId;

    @XmlElement
    private String issueKey;

    @XmlElement
    private String compareMode;
}
