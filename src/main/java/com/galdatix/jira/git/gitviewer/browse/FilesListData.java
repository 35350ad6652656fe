/*
 * Carries the browse page's file list to the front end as one object: the entries, the
 * parent-directory entry and the user's raw sort settings string. Fields are exposed through JAXB
 * field access, and unknown properties are ignored when the object is read back.
 */
package com.galdatix.jira.git.gitviewer.browse;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilesListData {

    @XmlElement private Collection<GitViewerFileInfo> files;
    /**
     * Null at the repository root.
     */
    @XmlElement private GitViewerFileInfo upperDirectory;
    @XmlElement private String sortSettings;

    public String getSortSettings() {
        return sortSettings;
    }

    public void setSortSettings(String sortSettings) {
        this.sortSettings = sortSettings;
    }

    public Collection<GitViewerFileInfo> getFiles() {
        return files;
    }

    public void setFiles(Collection<GitViewerFileInfo> files) {
        this.files = files;
    }

    public GitViewerFileInfo getUpperDirectory() {
        return upperDirectory;
    }

    public void setUpperDirectory(GitViewerFileInfo upperDirectory) {
        this.upperDirectory = upperDirectory;
    }
}
