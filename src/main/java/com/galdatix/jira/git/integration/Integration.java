/*
 * Holds the descriptive settings of one integration kind (type, label, endpoint, web-link type and
 * base URL, lozenge and key) as a mutable bean that Jackson can read and write. Instances are
 * built from the integrations properties file by the holder implementation, which hands out copies
 * made by clone. The static predicate selects GitLab entries by their key.
 */
package com.galdatix.jira.git.integration;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Jackson picks up the getters and setters, skips unknown JSON fields when reading, and leaves
 * null fields out when writing.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Integration {
    /**
     * Matches any integration whose key contains "GITLAB_", so a key such as "GITLAB_SERVER"
     * passes while one without that text is dropped; apply reads the key field directly.
     */
    public static final Predicate<Integration> FILTER_GITLAB_SERVICES = new Predicate<Integration>() {
        @Override
        public boolean apply(@Nullable Integration integration) {
            return integration.key.contains("GITLAB_");
        }
    };
    private String type;
    private String label;
    private String endpoint;
    private String webLinkType;
    private String webLinkTypeBaseUrl;
    private String lozenge;
    /**
     * Compared by the GitLab filter above; it comes from the "<prefix>.key" property.
     */
    private String key;

    public Integration(
            String type,
            String label,
            String endpoint,
            String webLinkType,
            String webLinkTypeBaseUrl,
            String lozenge,
            String key)
    {
        this.type = type;
        this.label = label;
        this.endpoint = endpoint;
        this.webLinkType = webLinkType;
        this.webLinkTypeBaseUrl = webLinkTypeBaseUrl;
        this.lozenge = lozenge;
        this.key = key;
    }

    /**
     * Builds a new instance from the same seven field values, so setters called on the copy leave
     * the original unchanged.
     */
    @Override
    public Integration clone() {
        return new Integration(type, label, endpoint, webLinkType, webLinkTypeBaseUrl, lozenge, key);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getWebLinkType() {
        return webLinkType;
    }

    public void setWebLinkType(String webLinkType) {
        this.webLinkType = webLinkType;
    }

    public String getWebLinkTypeBaseUrl() {
        return webLinkTypeBaseUrl;
    }

    public void setWebLinkTypeBaseUrl(String webLinkTypeBaseUrl) {
        this.webLinkTypeBaseUrl = webLinkTypeBaseUrl;
    }

    public String getLozenge() {
        return lozenge;
    }

    public void setLozenge(String lozenge) {
        this.lozenge = lozenge;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
