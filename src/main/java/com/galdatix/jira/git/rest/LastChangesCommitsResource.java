/*
 * Builds a directory listing for one path of a repository at a chosen commit, where each entry
 * carries the commit that last changed it. The three GET endpoints differ only in how the commit
 * is found: by commit id, by branch or by tag. Each first checks the current user's read access
 * and then passes the commit to buildResponse. That method asks the repository's SingleGitManager
 * for the entries under the path and has it fill in each entry's last change commit. It then
 * converts the entries into GitViewerFileInfo items with user-formatted times and adds a
 * parent-directory entry unless the path is empty.
 */
package com.galdatix.jira.git.rest;

import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.exception.UnauthorizedException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.browse.FilesListData;
import com.galdatix.jira.git.gitviewer.browse.GitViewerFileInfo;
import com.galdatix.jira.git.revisions.TreeItemInfo;
import com.galdatix.jira.git.users.GitJiraUsersUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.revwalk.RevCommit;

/**
* Resource for building directory listings with the last change commit of each file
*/
@Path("/lastChangesCommits")
public class LastChangesCommitsResource {

    /**
     * Reply wrapping the FilesListData, which holds the files plus an optional upper directory, on
     * top of the inherited success fields.
     */
    @XmlRootElement(name = "FavouriteRepositoryResult")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LastChangesCommitsResult extends DefaultRestResponse {

        @SuppressWarnings("unused")//used in rest services
        @XmlElement
        private FilesListData data;

        public void setData(FilesListData data) {
            this.data = data;
        }

        public FilesListData getData() {
            return data;
        }
    }

    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;

    public LastChangesCommitsResource(GitPluginPermissionManager gitPluginPermissionManager,
                                      MultipleGitRepositoryManager multipleGitRepositoryManager,
                                      GitJiraUsersUtil gitJiraUsersUtil) {
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}/commitId")
    public Response getForCommit(@PathParam("repoId") int repoId, @QueryParam("commitId") String commitId, @QueryParam("path") String path) throws UnauthorizedException {
        // Runs before the lookup, so a caller without read access fails before any repository is
        // read.
        checkPermissions(repoId);
        // The manager returned for repoId is cast to SingleGitManager, because these lookups are
        // methods of that type.
        RevCommit commit = ((SingleGitManager)multipleGitRepositoryManager.getGitManager(repoId)).getLogEntry(commitId);
        return buildResponse(repoId, commit, path);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}/branch")
    public Response getForBranch(@PathParam("repoId") int repoId, @QueryParam("branch") String branchName, @QueryParam("path") String path) throws UnauthorizedException {
        checkPermissions(repoId);
        RevCommit commit = ((SingleGitManager)multipleGitRepositoryManager.getGitManager(repoId)).getLogEntryByBranch(branchName);
        return buildResponse(repoId, commit, path);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}/tag")
    public Response getForTag(@PathParam("repoId") int repoId, @QueryParam("tag") String tagName, @QueryParam("path") String path) throws UnauthorizedException {
        checkPermissions(repoId);
        RevCommit commit = ((SingleGitManager)multipleGitRepositoryManager.getGitManager(repoId)).getLogEntryByTag(tagName);

        return buildResponse(repoId, commit, path);
    }

    private Response buildResponse(int repoId, RevCommit commit, String path) {
        SingleGitManager manager = (SingleGitManager) multipleGitRepositoryManager.getGitManager(repoId);

        // Entries are listed from the commit's tree, which is identified by its name, the hex
        // object id.
        List<TreeItemInfo> files = manager.getFilesOfDirectoryInCommit(commit.getName(), path);

        // This call receives the same list the loop below reads, and the loop takes each entry's
        // last commit from it, so this call must come first.
        manager.fillLastChangeCommits(commit, files, path);
        List<GitViewerFileInfo> items = new ArrayList<>(files.size());

        for(TreeItemInfo file : files) {
            GitViewerFileInfo item = new GitViewerFileInfo();

            // Git stores commit time in seconds, so it is scaled to milliseconds for Date. For
            // example, 1500 seconds becomes 1500000 ms before being formatted for the current
            // user.
            item.setCommit(file.getLastCommit(), gitJiraUsersUtil.formatToIsoForCurrentUser(new Date(file.getLastCommit().getCommitTime() * 1000L)));
            item.setDirectory(file.isDirectory());
            item.setPath(file.getPath());
            // The name is the last path segment, e.g. "src/app/Main.java" gives "Main.java".
            item.setName(FilenameUtils.getName(file.getPath()));

            items.add(item);
        }

        FilesListData data = new FilesListData();

        data.setFiles(items);
        // An empty path is the repository root, which has no parent entry.
        if(!path.isEmpty()) {
            // For example, path "src/main/java" gives upperPath "src/main" and the entry name
            // "java". For a single segment such as "src", upperPath is empty and points back at
            // the root.
            String upperPath = FilenameUtils.getPathNoEndSeparator(path);    //removes last '/' too

            GitViewerFileInfo upperDirectory = new GitViewerFileInfo();
            upperDirectory.setPath(upperPath);
            upperDirectory.setName(FilenameUtils.getName(path));
            upperDirectory.setDirectory(true);

            data.setUpperDirectory(upperDirectory);
        }
        LastChangesCommitsResult result = new LastChangesCommitsResult();

        result.setData(data);

        result.setSuccess(true);

        return Response.ok(result).build();
   }

    private void checkPermissions(int repoId) throws UnauthorizedException {
        // Access is judged per repository for the current user, and a failed check ends the
        // request with AccessDeniedException.
        if(!gitPluginPermissionManager.hasReadAccessByRepository(repoId, gitPluginPermissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }
    }
}
