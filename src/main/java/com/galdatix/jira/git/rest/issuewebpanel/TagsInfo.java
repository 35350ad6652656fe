/*
 * Holds an issue's tag list, a flag for whether the tags feature is on and a hasMore flag,
 * serialized by JAXB from its fields.
 */
package com.galdatix.jira.git.rest.issuewebpanel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TagsInfo {
    List <TagInfo> tags;
    Boolean isTagsFeatureEnabled;

    /**
     * Defaults to FALSE only with the no-argument constructor; the three-argument one overwrites
     * it, even with null.
     */
    Boolean hasMore = Boolean.FALSE;

    public TagsInfo() {
    }

    public TagsInfo(List<TagInfo> tags, Boolean isTagsFeatureEnabled, Boolean hasMore) {
        super();
        this.tags = tags;
        this.isTagsFeatureEnabled = isTagsFeatureEnabled;
        this.hasMore = hasMore;
    }

    public List<TagInfo> getTags() {
        return tags;
    }

    public void setTags(List<TagInfo> tags) {
        this.tags = tags;
    }

    /**
     * Getters use the is prefix on Boolean wrappers, but because of field access, serialization
     * does not depend on them.
     */
    public Boolean isIsTagsFeatureEnabled() {
        return isTagsFeatureEnabled;
    }

    public void setIsTagsFeatureEnabled(Boolean isTagsFeatureEnabled) {
        this.isTagsFeatureEnabled = isTagsFeatureEnabled;
    }

    public Boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(Boolean hasMore) {
        this.hasMore = hasMore;
    }
}
