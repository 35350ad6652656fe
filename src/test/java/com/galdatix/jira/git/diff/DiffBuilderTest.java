/*
 * Builds throwaway Git repositories with JGit, commits text files through the commit helper, and
 * checks how the host's DiffUtils component turns one revision into files, hunks, old and new line
 * numbers, and added, changed and deleted counts. Three tests read the diff straight from the
 * repository. The last test registers the repository through ViewerRepositories and asks the
 * viewer's manager and GaldatixDiffUtils for the context below a hunk. The text and line helpers
 * flatten a hunk into one string, so each assertion checks a whole hunk at once.
 */
package com.galdatix.jira.git.diff;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SimpleLineCounts;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.ViewerRepositories;

import jirahost.TestJira;

/** The diff builder's files, hunks, line numbers and counts, through the host's DiffUtils component. */
public class DiffBuilderTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void editsCloseTogetherShareAHunkAndFarOnesDoNot() throws Exception {
        File folder = Files.createTempDirectory("diff").toFile();
        String revision;
        try (Git git = Git.init().setDirectory(folder).call()) {
            // lines(1, 20, -1, null) never meets its skip, so the file holds l1 to l20, one per
            // line.
            commit(git, folder, "a.txt", lines(1, 20, -1, null), "TEST-1 add");
            // line 2 changed, line 9 deleted (6 lines between: still one hunk, as git joins them), line 18 becomes two lines (own hunk)
            String changed = lines(1, 20, -1, null).replace("l2\n", "L2\n").replace("l9\n", "").replace("l18\n", "L18a\nL18b\n");
            revision = commit(git, folder, "a.txt", changed, "TEST-1 change").name();

            List<SourceFile> files = TestJira.component(DiffUtils.class).getDiff(git.getRepository(), revision, null, null).getDiff();

            assertEquals(1, files.size());
            List<CodeDiff> hunks = files.get(0).getDiffs();
            assertEquals("@@ -1,12 +1,11 @@ [ 1:1, -2:, +:2,  3:3,  4:4,  5:5,  6:6,  7:7,  8:8, -9:,  10:9,  11:10,  12:11]", text(hunks.get(0)));
            assertEquals("@@ -15,6 +14,7 @@ [ 15:14,  16:15,  17:16, -18:, +:17, +:18,  19:19,  20:20]", text(hunks.get(1)));
            SimpleLineCounts counts = new SimpleLineCounts();
            DiffUtils.calculateLineCounts(hunks, counts);
            assertEquals("+1 ~2 -1", counts.toString());
        }
    }

    @Test
    public void addedAndDeletedFilesCountEveryLine() throws Exception {
        File folder = Files.createTempDirectory("diff").toFile();
        try (Git git = Git.init().setDirectory(folder).call()) {
            commit(git, folder, "gone.txt", "x\ny\nz\n", "TEST-1 add");
            // Removing the file from disk and from the index in the same commit that adds new.txt
            // gives one revision with a whole-file deletion and a whole-file addition.
            new File(folder, "gone.txt").delete();
            git.rm().addFilepattern("gone.txt").call();
            String revision = commit(git, folder, "new.txt", "a\nb\n", "TEST-1 replace").name();

            List<SourceFile> files = TestJira.component(DiffUtils.class).getDiff(git.getRepository(), revision, null, null).getDiff();

            assertEquals("gone.txt", files.get(0).getPath());
            // A deleted file gets one hunk whose new range is 0,0 with no new numbers. The hunk's
            // string form is expected to count all 3 lines as deletions.
            assertEquals("@@ -1,3 +0,0 @@ [-1:, -2:, -3:] +0 ~0 -3", text(files.get(0).getDiffs().get(0)) + " " + files.get(0).getDiffs().get(0));
            assertEquals("new.txt", files.get(1).getPath());
            // An added file mirrors this: the old range is 0,0 and both lines count as additions.
            assertEquals("@@ -0,0 +1,2 @@ [+:1, +:2] +2 ~0 -0", text(files.get(1).getDiffs().get(0)) + " " + files.get(1).getDiffs().get(0));
        }
    }

    @Test
    public void mergeCommitShowsOnlyFilesThatDifferFromEveryParent() throws Exception {
        File folder = Files.createTempDirectory("diff").toFile();
        try (Git git = Git.init().setDirectory(folder).call()) {
            commit(git, folder, "c.txt", "c\n", "TEST-1 base");
            git.branchCreate().setName("side").call();
            commit(git, folder, "a.txt", "a\n", "TEST-1 on master");
            git.checkout().setName("side").call();
            commit(git, folder, "b.txt", "b\n", "TEST-1 on side");
            git.checkout().setName("master").call();
            Ref side = git.getRepository().findRef("side");
            // The merge stops before committing, so the next commit both records the merge and
            // changes c.txt.
            git.merge().include(side).setCommit(false).call();
            // the merge itself also changes c.txt
            String revision = commit(git, folder, "c.txt", "c merged\n", "TEST-1 merge").name();

            List<SourceFile> files = TestJira.component(DiffUtils.class).getDiff(git.getRepository(), revision, null, null).getDiff();

            // a.txt differs only from the side parent and b.txt only from the master parent, so
            // neither is listed; c.txt differs from both parents.
            assertEquals(1, files.size());
            assertEquals("c.txt", files.get(0).getPath());
            assertEquals("@@ -1,1 +1,1 @@ [-1:, +:1]", text(files.get(0).getDiffs().get(0)));
        }
    }

    @Test
    public void expandedContextBelowAHunkShiftsOldLineNumbers() throws Exception {
        File folder = TestJira.gitRepository();
        String revision;
        try (Git git = Git.open(folder)) {
            commit(git, folder, "long.txt", lines(1, 40, -1, null), "TEST-1 add");
            // line 5 becomes two lines: below the hunk new numbers are one ahead of the old ones
            revision = commit(git, folder, "long.txt", lines(1, 40, 5, "L5a\nL5b\n"), "TEST-1 change").name();
        }
        // The Git handle is closed before the repository is registered, and from here the plugin
        // reads the repository by id.
        int id = ViewerRepositories.add("diff-expander", folder);
        SingleGitManager repository = (SingleGitManager) TestJira.component(MultipleGitRepositoryManager.class).getGitManager(id);
        SourceFile file = repository.getDiffsForFile(revision, "long.txt", null).getDiff().get(0);
        CodeDiff hunk = file.getDiffs().get(0);
        assertEquals("@@ -2,7 +2,8 @@", hunk.getHeader());

        List<SoftReference<CodeLine>> below = GaldatixDiffUtils.getExpandedDiffsForFile(repository, revision, file, hunk.getbEndLine(), 0)
                .getDiffs().get(0).getLines();

        // Expanding below the hunk returns one hunk of 20 context lines, old 9 to 28, each paired
        // with the new number one higher.
        assertEquals(20, below.size());
        assertEquals(" 9:10 l9", line(below.get(0).get()));
        assertEquals(" 28:29 l28", line(below.get(19).get()));
    }

    /** Lines from..to as "l<n>", line skip replaced by the given text. */
    private static String lines(int from, int to, int skip, String replacement) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i <= to; i++) {
            // The replacement text goes in as it is, so it brings its own newlines and may stand
            // for several lines.
            text.append(i == skip ? replacement : "l" + i + "\n");
        }
        return text.toString();
    }

    private static RevCommit commit(Git git, File folder, String name, String content, String message) throws Exception {
        // Files.writeString replaces the file's whole content rather than appending to it.
        Files.writeString(new File(folder, name).toPath(), content);
        git.add().addFilepattern(name).call();
        // The author is set on every commit, so it is not taken from the local Git configuration.
        return git.commit().setMessage(message).setAuthor("Developer", "developer@example.com").call();
    }

    private static String text(CodeDiff hunk) {
        List<String> lines = new ArrayList<>();
        for (SoftReference<CodeLine> reference : hunk.getLines()) {
            CodeLine line = reference.get();
            // Each line becomes its marker (+ added, - deleted, space for context), then the old
            // number, a colon and the new number. A missing number prints as nothing, so an added
            // line at new 2 shows as "+:2".
            lines.add((line.isAdded() ? "+" : line.isDeleted() ? "-" : " ") + (line.getLineNo() == null ? "" : line.getLineNo())
                    + ":" + (line.getLineNoNew() == null ? "" : line.getLineNoNew()));
        }
        return hunk.getHeader() + " " + lines;
    }

    private static String line(CodeLine line) {
        // Unlike text, this prints both numbers as they are, plus the code, so a missing number
        // would show as "null"; it is used only on context lines.
        return (line.isAdded() ? "+" : line.isDeleted() ? "-" : " ") + line.getLineNo() + ":" + line.getLineNoNew() + " " + line.getCode();
    }
}
