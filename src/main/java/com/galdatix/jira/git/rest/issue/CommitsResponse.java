/*
 * Response bean for the commits of an issue, built on DefaultRestResponse. It nests CommitInfo,
 * one per commit, and inside it ShortFileInfo, one per changed file. TO_SHORT_FILES turns a
 * FileInfo into a ShortFileInfo so a list of files can be mapped with Guava. All three classes use
 * FIELD access, so the private field names are the serialized property names. On reading, unknown
 * properties are ignored.
 */
package com.galdatix.jira.git.rest.issue;

import com.google.common.base.Function;
import com.galdatix.jira.git.issuetabpanels.summary.bean.FileInfo;
import com.galdatix.jira.git.rest.DefaultRestResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The commits linked to an issue.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommitsResponse extends DefaultRestResponse {

    /**
     * Keeps only the path, the added and deleted flags and the three line counts of a FileInfo;
     * nothing else it carries reaches the response.
     */
    public static final Function<FileInfo, ShortFileInfo> TO_SHORT_FILES = new Function<FileInfo, ShortFileInfo>() {
        @Override
        public ShortFileInfo apply(FileInfo fileInfo) {
            return new ShortFileInfo(fileInfo.getPath(), fileInfo.isAdded(), fileInfo.isDeleted(),
                    fileInfo.getLinesAdded(), fileInfo.getLinesChanged(), fileInfo.getLinesDeleted());
        }
    };

    /**
     * One changed file of a commit.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShortFileInfo {
        /**
         * Read and written directly by JAXB through FIELD access, so renaming a field renames its
         * serialized property; the getters serve Java callers.
         */
        @XmlElement private String path;
        @XmlElement private boolean added;
        @XmlElement private boolean deleted;
        /**
         * Long rather than long, so a count can be left null instead of reading as 0.
         */
        @XmlElement private Long linesAdded;
        @XmlElement private Long linesChanged;
        @XmlElement private Long linesDeleted;

        /**
         * The no-arg constructor lets JAXB and Jackson create an instance before filling its
         * fields.
         */
        public ShortFileInfo() {
        }

        public ShortFileInfo(String path, boolean added, boolean deleted, Long linesAdded, Long linesChanged, Long linesDeleted) {
            this.path = path;
            this.added = added;
            this.deleted = deleted;
            this.linesAdded = linesAdded;
            this.linesChanged = linesChanged;
            this.linesDeleted = linesDeleted;
        }

        public String getPath() {
            return path;
        }

        public boolean isAdded() {
            return added;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public Long getLinesAdded() {
            return linesAdded;
        }

        public Long getLinesChanged() {
            return linesChanged;
        }

        public Long getLinesDeleted() {
            return linesDeleted;
        }
    }

    /**
     * One commit: its repository, author ("name <email>"), hash, date, message, notes by
     * namespace and, when asked for, its files.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CommitInfo {
        /**
         * A primitive, so a body without this property reads as 0.
         */
        @XmlElement private int repositoryId;
        @XmlElement private String repositoryName;
        @XmlElement private String author;
        @XmlElement private String hash;
        /**
         * Already formatted text; this class neither parses nor formats dates.
         */
        @XmlElement private String date;
        @XmlElement private String message;
        @XmlElement private Map<String, String> notes;
        /**
         * Left null by the no-arg constructor, and by any caller that passes null for files.
         */
        @XmlElement private List<ShortFileInfo> files;

        public CommitInfo() {
        }

        public CommitInfo(int repositoryId, String repositoryName, String author, String hash, String date,
                          String message, Map<String, String> notes, List<ShortFileInfo> files) {
            this.repositoryId = repositoryId;
            this.repositoryName = repositoryName;
            this.author = author;
            this.hash = hash;
            this.date = date;
            this.message = message;
            this.notes = notes;
            this.files = files;
        }

        public int getRepositoryId() {
            return repositoryId;
        }

        public String getRepositoryName() {
            return repositoryName;
        }

        public String getAuthor() {
            return author;
        }

        public String getHash() {
            return hash;
        }

        public String getDate() {
            return date;
        }

        public String getMessage() {
            return message;
        }

        public Map<String, String> getNotes() {
            return notes;
        }

        public List<ShortFileInfo> getFiles() {
            return files;
        }
    }

    /**
     * Null until setCommits is called; the no-arg constructor sets nothing.
     */
    @XmlElement
    private Collection<CommitInfo> commits;

    public CommitsResponse() {
    }

    public Collection<CommitInfo> getCommits() {
        return commits;
    }

    public void setCommits(Collection<CommitInfo> commits) {
        this.commits = commits;
    }
}
