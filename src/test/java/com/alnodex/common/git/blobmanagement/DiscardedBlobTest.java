/*
 * Discards a blob by hand and checks how JGit then reads it. The test finds the blob of file0.txt
 * at HEAD, deletes its loose object file and records its id with BinaryFileManager. It then opens
 * the blob with JGitAspects.active switched on and expects text that contains the blob's id.
 */
package com.alnodex.common.git.blobmanagement;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Test;

import jirahost.TestJira;

/** A blob discarded from a repository reads as its placeholder through JGit, which the build weaves with JGitAspects. */
public class DiscardedBlobTest {

    @Test
    public void discardedBlobReadsAsPlaceholder() throws Exception {
        File folder = TestJira.gitRepository("first");
        try (Git git = Git.open(folder)) {
            TreeWalk walk = TreeWalk.forPath(git.getRepository(), "file0.txt", git.getRepository().resolve("HEAD^{tree}"));
            ObjectId blob = walk.getObjectId(0);
            File objects = new File(folder, ".git/objects");
            String name = blob.name();
            // Asserting that the delete succeeds checks that the blob was stored as a loose file,
            // so the read below cannot find the real content.
            assertTrue(new File(objects, name.substring(0, 2) + "/" + name.substring(2)).delete());
            BinaryFileManager.addRemovedIds(objects, Collections.singleton(blob));
            JGitAspects.active.set(true);
            try {
                String content = new String(git.getRepository().open(blob).getBytes(), StandardCharsets.UTF_8);
                assertTrue(content, content.contains(name));
            } finally {
                // Switched off in finally, so it stays off for whatever runs next, even when the
                // assertion fails.
                JGitAspects.active.set(false);
            }
        }
    }
}
