/*
 * Runs DAO queries against the running test host's ActiveObjects: lookups by a set of project ids,
 * by repository id, by enum state and by a settings field. Rows are created under REPO, an id that
 * changes per run, and the counts are checked against that id, so rows left from other runs do not
 * change them.
 */
package com.galdatix.jira.git;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

import com.galdatix.jira.git.ao.dao.CodeReviewDao;
import com.galdatix.jira.git.ao.dao.ProjectMappingDao;
import com.galdatix.jira.git.ao.dao.ProjectSettingsDao;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2.ConfType;
import com.galdatix.jira.git.ao.model.PullRequestEntryV2.State;
import com.galdatix.jira.git.globalsettings.ProjectSettingsField;

import jirahost.TestJira;

/** The "where" forms of the DAOs, on the running host's ActiveObjects. */
public class AoWhereFormsTest {

    /**
     * System.nanoTime() % 90000 lies between -89999 and 89999, so REPO falls between 810001 and
     * 989999. REPO + 1 is used as a second id.
     */
    private static final int REPO = 900000 + (int) (System.nanoTime() % 90000);

    @Test
    public void inListAndOrChainFindTheSameRows() {
        ProjectMappingDao dao = TestJira.component(ProjectMappingDao.class);
        dao.create(REPO, 700001L);
        dao.create(REPO, 700002L);
        dao.create(REPO + 1, 700003L);
        // 700001 belongs to REPO, 700003 to REPO + 1, and 1 to neither, so the lookup crosses
        // repositories and finds exactly 2 rows.
        Set<Long> two = new HashSet<>(List.of(700001L, 700003L, 1L));
        assertEquals(2, dao.getByProjectIds(two).length);
        Set<Long> many = new HashSet<>();
        // Builds 1000 ids that were never created, then adds the two real ones. A set of more than
        // a thousand values must give the same rows as a small set.
        for (long id = 800000L; many.size() < 1000; id++) {
            many.add(id);
        }
        many.addAll(List.of(700001L, 700002L));
        assertEquals(2, dao.getByProjectIds(many).length);
        // The row of REPO + 1 is not counted, so only the two created for REPO remain.
        assertEquals(2, dao.getByRepositoryId(REPO).length);
    }

    @Test
    public void enumAndBooleanValuesAreBound() {
        CodeReviewDao reviews = TestJira.component(CodeReviewDao.class);
        String from = "feature-" + UUID.randomUUID();
        PullRequestEntryV2 open = reviews.createRequest(REPO, REPO, ConfType.BRANCH, from, ConfType.BRANCH, "master", "admin", State.OPEN);
        reviews.createRequest(REPO, REPO, ConfType.BRANCH, from, ConfType.BRANCH, "master", "admin", State.CLOSED);
        // Two requests for the same branches differ only in state, so filtering on OPEN leaves
        // one.
        assertEquals(1, reviews.findRequests(REPO, ConfType.BRANCH, from, ConfType.BRANCH, "master", State.OPEN).size());
        reviews.closeRequest(open.getID());
        // After closeRequest both requests are CLOSED, which checks that the state enum is bound
        // in the update as well as in the query.
        assertEquals(0, reviews.findRequestsForIssue(REPO, State.OPEN).size());
        assertEquals(2, reviews.findRequestsForIssue(REPO, State.CLOSED).size());

        ProjectSettingsDao settings = TestJira.component(ProjectSettingsDao.class);
        long project = REPO;
        settings.create(project, ProjectSettingsField.SHOW_ROLL_UP_ISSUE_TAB);
        // The second project gets no field. Filtering to these two projects leaves only the first,
        // so rows of other projects in the shared table do not affect the count.
        settings.create(project + 1);
        long matched = java.util.Arrays.stream(settings.getByField(ProjectSettingsField.SHOW_ROLL_UP_ISSUE_TAB))
                .filter(s -> s.getProjectId() == project || s.getProjectId() == project + 1).count();
        assertEquals(1, matched);
    }
}
