/*
 * Extends a browse location with a path inside the repository, adding it as one more query
 * parameter after those of the parent.
 */
package com.galdatix.jira.git.gitviewer;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown = true)
public class BrowsePathLocationData extends BrowseLocationData {
    public static final String PATH_PARAM = "path";

    @XmlElement
    private String path;

    public BrowsePathLocationData() {

    }

    public BrowsePathLocationData(BrowseLocationData bld, String path) {
        super(bld);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getUri() {
        // The parent's query string is the base URI. path is added directly rather than through
        // encodeQueryParam, so it is not stripped; RepoPagePathAction defaults it to an empty
        // string first.
        return UriBuilder
                .fromUri(StringUtils.stripToEmpty(super.getUri()))
                .queryParam(PATH_PARAM, path)
                .build().toString();
    }
}
