/*
 * Rebuilds the data an older version left and runs the migration again. The link format lives only
 * on the repository entity, its file is deleted, and the migrated key is removed from the plugin
 * property set. migrateIfNeeded must then write the file from the entity's format.
 */
package com.galdatix.jira.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.migration.MigrationFrom2_13_4;
import com.galdatix.jira.git.weblinks.ViewLinkFormatDao;

import jirahost.TestJira;

/** A migration that the host ran at start does its change again on data put in place before it. */
public class MigrationTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void weblinkingMovesFromTheDatabaseToItsFile() throws Exception {
        int id = TestJira.addRepository("migrate-" + UUID.randomUUID(), TestJira.gitRepository("TEST-1 one"));
        // data of an older version: the link format only in the repository's row, no file yet
        GitRepository entity = TestJira.component(MultipleGitRepositoryManager.class).getGitManager(id).getEntity();
        entity.setChangesetFormat("http://old-viewer/commit/${rev}");
        entity.save();
        ViewLinkFormatDao files = TestJira.component(ViewLinkFormatDao.class);
        // Both the file and the migrated key have to go. Only together do they match the state of
        // data from before this migration.
        files.delete(id);
        TestJira.component(JiraPropertySetFactory.class).buildCachingDefaultPropertySet("jira.plugins.git")
                .remove("git-plugin.migrated.repository.weblinking.to.json.files");
        // Precondition: no file exists yet, so the read after the migration proves that the
        // migration wrote it.
        assertNull(files.read(id));

        TestJira.component(MigrationFrom2_13_4.class).migrateIfNeeded();

        assertEquals("http://old-viewer/commit/${rev}", files.read(id).getChangesetFormat());
    }
}
