/*
 * Request body listing issue-association changes for one commit, each encoded as an "a:" or "d:"
 * prefix followed by an issue key. transform validates each string and turns it into a
 * CommitIssueChange carrying the caller's author, commit hash and commit time.
 */
package com.galdatix.jira.git.rest.repository;

import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.params.MissingRequiredParameterException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;
import com.galdatix.jira.git.revisions.CommitIssueChange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IssuesAssociationRequest {

    @XmlElement
    private List<String> changeStrs;

    public IssuesAssociationRequest() {
    }

    public IssuesAssociationRequest(List<String> changeStrs) {
        this.changeStrs = changeStrs;
    }

    public List<String> getChangeStrs() {
        return changeStrs;
    }

    public void setChangeStrs(List<String> changeStrs) {
        this.changeStrs = changeStrs;
    }

    /**
     * The output keeps input order, with one change per string. For example, ["a:PRJ-1",
     * "d:PRJ-2"] gives key "PRJ-1" with flag true and key "PRJ-2" with flag false.
     */
    public List<CommitIssueChange> transform(final String author, final String commitHash,
            final int commitTime) throws GitPluginException {
        // One timestamp is taken before the loop and shared by every change built in this call.
        final Date now = new Date();
        final List<CommitIssueChange> res = new ArrayList<>();
        for (String changeStr : this.changeStrs) {
            // Validation runs per entry inside the loop. A bad entry anywhere stops the call with
            // an exception, and the changes already built are discarded.
            validateChangeStrFormat(changeStr);
            if (changeStr.startsWith("a:")) {
                // substring(2) drops the two-character prefix, leaving only the key.
                res.add(new CommitIssueChange(now, author, changeStr.substring(2), commitHash, true, commitTime));
            } else {
                res.add(new CommitIssueChange(now, author, changeStr.substring(2), commitHash, false, commitTime));
            }
        }
        return res;
    }

    /**
     * validate change format as a:<key> or d:<key>
     */
    private void validateChangeStrFormat(final String changeStr) {
        if(StringUtils.isEmpty(changeStr)){
            throw new MissingRequiredParameterException("changeStrs");
        }
        if (!changeStr.startsWith("a:") && !changeStr.startsWith("d:")) {
            throw new WrongParameterValueException("bbb.gp.codereview.commit-issue-change-str.error.wrong-format");
        }
    }

}
