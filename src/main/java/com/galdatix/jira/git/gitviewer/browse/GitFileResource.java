/*
 * Serves raw file bytes from a repository revision at files/{repoId}/{revision}/{path}. It checks
 * the current user's read access, loads the whole file into memory, and adds headers that sandbox
 * the response and forbid type sniffing. It then sets a content type guessed from the file name,
 * falling back to a short list of video extensions.
 */
package com.galdatix.jira.git.gitviewer.browse;

import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.exception.AccessDeniedException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.net.URLConnection;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

@Path("/files")
public class GitFileResource {

    /**
     * Lookup ignores case, so "clip.WEBM" matches "webm".
     */
    private final static Set<String> VIDEO_EXTS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    static {
        VIDEO_EXTS.addAll(Arrays.asList("mp4", "ogg", "webm"));
    }

    private final MultipleGitRepositoryManager gitRepositoryManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;

    public GitFileResource(MultipleGitRepositoryManager gitRepositoryManager,
                           GitPluginPermissionManager gitPluginPermissionManager) {
        this.gitRepositoryManager = gitRepositoryManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
    }

    @GET
    @Path("/{repoId}/{revision}/{path: .+}")
    public Response getFileContent(@PathParam("repoId") int repoId,
                                   @PathParam("revision") String revision,
                                   @PathParam("path") String path) throws Exception {

        // Access is checked before the repository is touched. A user without read access gets
        // AccessDeniedException whether or not the path exists.
        if (!gitPluginPermissionManager.hasReadAccessByRepository(repoId, gitPluginPermissionManager.getCurrentUser())) {
            throw new AccessDeniedException();
        }

        byte[] bytes = IOUtils.toByteArray(
                ((SingleGitManager)gitRepositoryManager.getGitManager(repoId)).getBinaryFileContent(path, revision));
        Response.ResponseBuilder builder = Response.ok(bytes);
        builder.header("Content-Security-Policy", "sandbox");
        builder.header("X-Content-Type-Options", "nosniff");

        String filename = FilenameUtils.getName(path);

        // The JDK guesses only from the file name. When it returns null, the video set decides;
        // otherwise no content type is set at all.
        String contentType = URLConnection.guessContentTypeFromName(filename);
        if (contentType != null) {
            builder.type(contentType);
        } else {
            String extension = FilenameUtils.getExtension(filename);
            if (VIDEO_EXTS.contains(extension)) {
                builder.type("video/" + extension);
            }
        }

        return builder.build();
    }
}
