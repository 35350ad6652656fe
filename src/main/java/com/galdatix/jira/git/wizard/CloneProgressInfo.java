/*
 * Carries the result of a repository clone back as a REST response: whether a passphrase is
 * needed, whether the repository has no master branch and, if so, its branch names, the new
 * repository's id and name, and the id of the thread that cloned it. RepositoryCloneRunnable fills
 * in one instance and stores it in CloneThreadMonitor. asJSON turns it into JSON with Jackson,
 * which takes property names from the getters.
 */
package com.galdatix.jira.git.wizard;

import com.galdatix.jira.git.rest.DefaultRestResponse;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.map.ObjectMapper;

public class CloneProgressInfo extends DefaultRestResponse {
    private static final Logger logger = Logger.getLogger(CloneProgressInfo.class.getName());

    private boolean needPassphrase;
    private boolean hasNoMainBranch;

    private String repoName;
    private Integer repoId;

    private List<String> branches;

    /**
     * Id of the worker thread that ran the clone, the same key under which CloneThreadMonitor
     * holds this response and its progress monitor.
     */
    private Long threadId;

    public CloneProgressInfo() {
    }

    /**
     * threadId is not taken from that, so the copy starts with a null thread id.
     */
    public CloneProgressInfo(CloneProgressInfo that) {
        super(that);

        this.needPassphrase = that.needPassphrase;
        this.hasNoMainBranch = that.hasNoMainBranch;
        this.repoName = that.repoName;
        this.repoId = that.repoId;
        // The copy gets its own ArrayList, so later changes to the source's list do not reach it;
        // a null list stays null.
        if (that.branches != null) {
            branches = new ArrayList<String>(that.branches);
        }
    }

    public Long getThreadId() {
        return threadId;
    }

    public void setThreadId(Long threadId) {
        this.threadId = threadId;
    }

    /**
     * Any IOException from Jackson is logged and the method returns null instead of a JSON string.
     */
    public String asJSON() {
        ObjectMapper mapper = new ObjectMapperWithEscapes();

        try {
            return mapper.writeValueAsString(this);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        return null;
    }

    public boolean isNeedPassphrase() {
        return needPassphrase;
    }

    public void setNeedPassphrase(boolean needPassphrase) {
        this.needPassphrase = needPassphrase;
    }

    /**
     * Jackson drops the "get" prefix here, so the JSON property is "hasNoMainBranch".
     */
    public boolean getHasNoMainBranch() {
        return hasNoMainBranch;
    }

    public void setHasNoMainBranch(boolean hasNoMainBranch) {
        this.hasNoMainBranch = hasNoMainBranch;
    }

    public List<String> getBranches() {
        return this.branches;
    }

    public void setBranches(List<String> branches) {
        this.branches = branches;
    }

    public Integer getRepoId() {
        return repoId;
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }
}
