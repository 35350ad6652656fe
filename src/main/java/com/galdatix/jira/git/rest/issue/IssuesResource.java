/*
 * Serves two read-only JSON endpoints: the commits linked to an issue, and the branch names tied
 * to an issue or to all repositories. Each endpoint looks up the issue, checks read access and
 * then reads commit data from the revisions index rather than walking the repositories. The
 * commits endpoint also computes missing per-commit file lists on demand and writes them back to
 * the index, changing the RevisionInfo objects it was given.
 */
package com.galdatix.jira.git.rest.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.params.MissingRequiredParameterException;
import com.galdatix.jira.git.exception.params.WrongParameterValueException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.issuetabpanels.ChangesHelper;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.NoteInfo;
import com.galdatix.jira.git.revisions.RevisionInfo;
import com.galdatix.jira.git.revisions.RevisionsIndexManager;
import com.galdatix.jira.git.users.GitJiraUsersUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

@Path("issues")
public class IssuesResource {

    private static final Logger log = Logger.getLogger(IssuesResource.class);

    /**
     * Renders an author as the name followed by the email in angle brackets, e.g. name a and email
     * b give "a <b>".
     */
    static final String AUTHOR_FORMAT = "%s <%s>";

    private final IssueManager issueManager;
    private final MultipleGitRepositoryManager manager;
    private final GitPluginPermissionManager permissionManager;
    private final RevisionsIndexManager revisionsIndexManager;

    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final GitPluginIndexManager indexManager;
    private final ChangesHelper changesHelper;

    public IssuesResource(IssueManager issueManager, MultipleGitRepositoryManager manager,
            GitPluginPermissionManager permissionManager, RevisionsIndexManager revisionsIndexManager,
            GitJiraUsersUtil gitJiraUsersUtil, GitPluginIndexManager indexManager, ChangesHelper changesHelper) {
        this.issueManager = issueManager;
        this.manager = manager;
        this.permissionManager = permissionManager;
        this.revisionsIndexManager = revisionsIndexManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.indexManager = indexManager;
        this.changesHelper = changesHelper;
    }

    /**
     * Validation runs in a fixed order: a blank key gives a missing-parameter error, an unknown
     * key a wrong-value error, and an issue the current user cannot read an access-denied error.
     * Only after these does the index get queried.
     */
    @GET
    @Path("{issueKey}/commits")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAssociatedCommits(@PathParam("issueKey") String issueKey, @QueryParam("showFiles") Boolean showFiles) throws Exception {
        CommitsResponse response = new CommitsResponse();
        if (StringUtils.isBlank(issueKey)) {
            throw new MissingRequiredParameterException("issueKey");
        }
        Issue issue = issueManager.getIssueObject(issueKey);
        if (null == issue) {
            throw new WrongParameterValueException("bbb.gp.gitviewer.control-pull-request.error.issue.does.not.exist");
        }
        if (!permissionManager.hasReadAccess(issue, permissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }

        List<RevisionInfo> revisions = revisionsIndexManager.getLogEntriesByIssues(Collections.singleton(issueKey));
        // Guava's transform returns a lazy view, so the function below does not run here. It runs
        // each time the collection is iterated, such as when the response is serialized, and any
        // file fetching and index writes happen then.
        Collection<CommitsResponse.CommitInfo> commitInfos = Collections2.transform(revisions,
                new Function<RevisionInfo, CommitsResponse.CommitInfo>() {
                    @Override
                    public CommitsResponse.CommitInfo apply(RevisionInfo revision) {
                        RevCommit commit = revision.getCommit();
                        PersonIdent authorIdent = commit.getAuthorIdent();
                        String fullMessage = commit.getFullMessage();
                        // Drops at most one trailing newline: "Fix" plus a newline becomes "Fix",
                        // while a message ending in two newlines keeps one.
                        if (fullMessage.endsWith("\n")) {
                            fullMessage = fullMessage.substring(0, fullMessage.length() - 1);
                        }

                        // Notes are keyed by namespace, so if two notes share a namespace, the
                        // later one in the revision's list replaces the earlier one.
                        Map<String, String> notes = new HashMap<String, String>();
                        for (NoteInfo noteInfo : revision.getNotes()) {
                            notes.put(noteInfo.getNamespace(), noteInfo.getContent());
                        }

                        List<CommitsResponse.ShortFileInfo> files = null;
                        // The manager is resolved for every commit, even when no files are
                        // requested, because its id and display name go into each entry. The cast
                        // requires that the manager for this repository id is a SingleGitManager.
                        SingleGitManager singleGitManager = (SingleGitManager) manager.getGitManager(revision.getRepositoryId());

                        // showFiles is a nullable Boolean, so a missing query parameter counts as
                        // false and files stays null in the entry.
                        if (Boolean.TRUE.equals(showFiles)) {
                            // File lists are computed only when the revision has none yet. They
                            // are stored on the revision itself and then written to the index so
                            // later requests can reuse them; a failed write is only logged.
                            if (revision.getFiles() == null) {
                                revision.setFiles(changesHelper.getFileInfos(singleGitManager, revision.getCommit()));
                                try {
                                    indexManager.setFilesInfoForRevision(revision.getRepositoryId(), revision.getCommit(), revision.getFiles());
                                } catch (IndexException e) {
                                    log.error("Error while files fetching in commits api", e);
                                } catch (IOException e) {
                                    log.error("Error while files fetching in commits api", e);
                                }
                            }

                            files = new ArrayList<CommitsResponse.ShortFileInfo>(Collections2.transform(revision.getFiles(),
                                    CommitsResponse.TO_SHORT_FILES));
                        }

                        // Commit time is in seconds since the epoch. Multiplying by the long 1000L
                        // gives milliseconds without int overflow: 1,500,000,000 seconds becomes
                        // 1,500,000,000,000 ms, far above the int maximum.
                        return new CommitsResponse.CommitInfo(
                                singleGitManager.getId().intValue(),
                                singleGitManager.getDisplayName(),
                                String.format(AUTHOR_FORMAT, authorIdent.getName(), authorIdent.getEmailAddress()),
                                commit.name(),
                                gitJiraUsersUtil.formatToIsoForCurrentUser(new Date(1000L * commit.getCommitTime())),
                                fullMessage, notes, files);
                    }
                });
        response.setCommits(commitInfos);
        response.setSuccess(true);
        return Response.ok(response).build();
    }

    /**
     * Merges the branch sets of all given revisions into one set, so a branch reached by several
     * commits appears once and an empty list gives an empty set.
     */
    private static final Function<List<RevisionInfo>, Set<String>> BRANCHES =
            new Function<List<RevisionInfo>, Set<String>>() {
                @Override
                public Set<String> apply(List<RevisionInfo> revisions) {
                    Set<String> branches = new HashSet<String>();
                    for (RevisionInfo info : revisions) {
                        branches.addAll(info.getBranches());
                    }
                    return branches;
                }
            };

    /**
     * Unlike the commits endpoint, the key is optional here: a blank key returns every persisted
     * branch of every repository.
     */
    @GET
    @Path("branches")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getBranch(@QueryParam("key") String issueKey) throws Exception {
        Issue issue = issueManager.getIssueObject(issueKey);
        // A blank key, or one that names no issue, falls back to the general read check, while a
        // real issue is checked against that issue. A non-blank key with no matching issue still
        // reaches the index lookup below.
        if (StringUtils.isBlank(issueKey) || null == issue) {
            if (!permissionManager.hasReadAccess(permissionManager.getCurrentUser())) {
                throw new AccessDeniedException();
            }
        } else {
            if (!permissionManager.hasReadAccess(issue, permissionManager.getCurrentUser())) {
                throw new AccessDeniedException();
            }
        }

        GetBranchesResponse response = new GetBranchesResponse();
        Set<String> branches = StringUtils.isBlank(issueKey) ? getAllBranches() :
                BRANCHES.apply(revisionsIndexManager.getLogEntriesByIssues(Collections.singleton(issueKey)));
        response.setBranches(branches);
        response.setSuccess(true);
        return Response.ok(response).build();
    }

    /**
     * Unions the persisted branches of all single repositories, so equal branch names from
     * different repositories collapse into one entry.
     */
    private Set<String> getAllBranches() {
        Set<String> branches = new HashSet<String>();
        for (SingleGitManager repository : manager.getSingleGitManagerList()) {
            branches.addAll(repository.getPersistedBranches());
        }
        return branches;
    }

}
