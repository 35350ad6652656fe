/*
 * Flattens a RepositoryStatus into three strings for REST output: the status type's cls and key,
 * and a title. The title is built by the status itself from the given formatter, indexer and i18n
 * helper. Unknown JSON properties are ignored when reading.
 */
package com.galdatix.jira.git.rest;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.util.I18nHelper;
import com.galdatix.jira.git.gitmanager.RepositoryStatus;
import com.galdatix.jira.git.revisions.RevisionIndexer;

import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RepoStatus {
    @XmlElement private String typeCls;
    @XmlElement private String typeKey;
    @XmlElement private String title;

    /**
     * Calls status.getType() twice, so the type must be non-null. The title's wording and date
     * format depend entirely on the helper and formatter passed in.
     */
    public static RepoStatus buildRepoStatus(RepositoryStatus status, DateTimeFormatter formatter, RevisionIndexer revisionIndexer, I18nHelper i18nHelper) {
        RepoStatus repoStatus = new RepoStatus();
        repoStatus.setTypeCls(status.getType().getCls());
        repoStatus.setTypeKey(status.getType().getKey());
        repoStatus.setTitle(status.buildStatusTitle(formatter, revisionIndexer, i18nHelper));
        return repoStatus;
    }

    public String getTypeCls() {
        return typeCls;
    }

    public void setTypeCls(String typeCls) {
        this.typeCls = typeCls;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public void setTypeKey(String typeKey) {
        this.typeKey = typeKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
