/*
 * Tests the configuration REST resource in both directions. A GET export returns tab-separated
 * rows, which the add-on's own CSV reader parses back into ImportedGitProperties beans. A
 * multipart POST import starts a background run, and its progress is polled by thread id until it
 * reports finished. Each test creates a repository with a random name, so its row can be picked
 * out from rows of other repositories on the shared host.
 */
package com.galdatix.jira.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import au.com.bytecode.opencsv.CSVReader;

import com.galdatix.jira.git.csv.CsvToBean;
import com.galdatix.jira.git.csv.GPEditorsMappingStrategy;
import com.galdatix.jira.git.rest.ConfigurationResource;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** Configuration export and import with progress, and the CSV round trip. */
public class ConfigurationExportImportTest {

    /**
     * The export, the import and the progress poll all use this path; progress lives under it at
     * "/progress".
     */
    private static final String PATH = "/rest/gitplugin/1.0/configuration";

    /**
     * Wraps every test in the licence rule; LicenceTest shows that without a licence these REST
     * calls answer 404 instead.
     */
    @Rule
    public final ExternalResource licence = TestJira.licence();

    /**
     * Fails at once on any status other than 200, with the whole response as the message, and
     * returns the raw tab-separated body unparsed.
     */
    private static String export() throws Exception {
        Response exported = TestJira.call("GET", PATH, "admin", null, null);
        assertEquals(exported.toString(), 200, exported.status);
        return exported.body;
    }

    /**
     * Parses the whole export with the tab delimiter and returns the first row whose id matches.
     * It throws an AssertionError carrying the full text when no row matches.
     */
    private static ImportedGitProperties row(String tsv, int repoId) throws Exception {
        List<ImportedGitProperties> rows = new CsvToBean<ImportedGitProperties>().parse(new GPEditorsMappingStrategy(),
                new CSVReader(new StringReader(tsv), ConfigurationResource.TAB_DELIMITER));
        for (ImportedGitProperties row : rows) {
            // The boxed comparison treats a row with a null id as no match instead of throwing.
            if (Integer.valueOf(repoId).equals(row.getId())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + repoId + " in\n" + tsv);
    }

    @Test
    public void exportedRowReadsBackAsItsRepository() throws Exception {
        String name = "csv-" + UUID.randomUUID();
        int id = TestJira.addRepository(name, TestJira.gitRepository("TEST-1 first"));
        // Gives the repository non-default values, including a false enableFetches, so the round
        // trip proves that each one survives the export.
        Response updated = TestJira.call("PUT", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"id\":" + id + ",\"displayName\":\"" + name + "\",\"tagsFilter\":\"v.*\",\"projectMappingIds\":[10000],"
                        + "\"changesetFormat\":\"http://viewer/c/${rev}\",\"enableFetches\":false}");
        assertEquals(updated.toString(), 200, updated.status);

        ImportedGitProperties row = row(export(), id);
        assertEquals(name, row.getDisplayName());
        assertEquals("v.*", row.getTagsFilter());
        assertEquals("http://viewer/c/${rev}", row.getChangesetFormat());
        // List.copyOf turns whatever collection the bean holds into a List, so the check is by
        // elements in order.
        assertEquals(List.of(10000L), List.copyOf(row.getMappedProjectIds()));
        assertEquals(Boolean.FALSE, row.getEnableFetches());
    }

    @Test
    public void importUpdatesRepositoryWithProgress() throws Exception {
        String name = "import-" + UUID.randomUUID();
        int id = TestJira.addRepository(name, TestJira.gitRepository("TEST-1 first"));
        String tsv = export();
        String[] lines = tsv.split("\n");
        // The header line is kept, and only lines naming this test's repository follow it,
        // renamed. The import therefore touches no other repository.
        StringBuilder file = new StringBuilder(lines[0]).append('\n');
        for (String line : lines) {
            if (line.contains(name)) {
                file.append(line.replace(name, name + "-renamed")).append('\n');
            }
        }
        // A random boundary cannot occur inside the file content that it delimits.
        String boundary = "b" + UUID.randomUUID();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c.tsv\"\r\n"
                + "Content-Type: text/tab-separated-values\r\n\r\n" + file + "\r\n--" + boundary + "--\r\n";
        Response started = TestJira.call("POST", PATH, "admin", "multipart/form-data; boundary=" + boundary, body);
        assertEquals(started.toString(), 200, started.status);
        // The start call only returns a thread id, and the import's outcome must be read through
        // the progress endpoint.
        long threadId = new ObjectMapper().readTree(started.body).get("threadId").getLongValue();

        JsonNode progress = null;
        // Polls at most 300 times, 100 ms apart, so about 30 s. If it never finishes, progress
        // holds the last answer and the assertion below fails showing it.
        for (int i = 0; i < 300; i++) {
            progress = new ObjectMapper().readTree(TestJira.call("GET", PATH + "/progress?thread_id=" + threadId, "admin", null, null).body);
            if (progress.path("finished").getBooleanValue()) {
                break;
            }
            Thread.sleep(100);
        }
        assertTrue(progress.toString(), progress.path("finished").getBooleanValue());
        // The progress log must name the renamed repository, and the repository list must then
        // show the new name.
        assertTrue(progress.toString(), progress.toString().contains("Updating " + name + "-renamed"));
        Response repositories = TestJira.call("GET", "/rest/gitplugin/1.0/repository", "admin", null, null);
        assertTrue(repositories.body, repositories.body.contains(name + "-renamed"));
    }
}
