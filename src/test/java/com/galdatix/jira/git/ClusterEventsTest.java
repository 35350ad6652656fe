/*
 * Plays two cluster nodes in one JVM. The host's ClusterMessagingService, paired with a stub
 * manager named node1, receives through the dispatchers that EventServiceManager registers. A
 * StubClusterMessagingService for node2 sends. The test changes a repository's display name
 * directly through the DAO and checks that MultipleGitRepositoryManager still reports the old
 * name. It then fires Event.update from node2 and expects the new name.
 */
package com.galdatix.jira.git;

import static org.junit.Assert.assertEquals;

import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.cluster.StubClusterManager;
import com.atlassian.jira.cluster.StubClusterMessagingService;
import com.galdatix.jira.git.ao.dao.GitRepositoryDao;
import com.galdatix.jira.git.ao.model.GitRepository;
import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.cluster.event.ClusterEventService;
import com.galdatix.jira.git.cluster.event.Event;
import com.galdatix.jira.git.cluster.event.EventServiceFactory;
import com.galdatix.jira.git.cluster.event.EventServiceManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.jobs.JobScheduler;

import jirahost.TestJira;

/** An event fired on another node reaches this node's dispatchers and refreshes its state. */
public class ClusterEventsTest {

    @Rule
    public final ExternalResource licence = TestJira.licence();

    /**
     * A stub that reports itself as clustered, with the given id, so the two messaging services in
     * the test act as distinct nodes.
     */
    private static StubClusterManager node(String id) {
        StubClusterManager node = new StubClusterManager();
        node.setClustered(true);
        node.setNodeId(id);
        return node;
    }

    @Test
    public void repositoryUpdatedOnAnotherNodeIsReloadedHere() throws Exception {
        // A random name, so the name assertions cannot match a repository left from another run.
        String name = "cluster-" + UUID.randomUUID();
        int id = TestJira.addRepository(name, TestJira.gitRepository("TEST-1 one"));
        // this node, clustered: its dispatchers listen on the host's messaging service
        ClusterMessagingService here = TestJira.component(ClusterMessagingService.class);
        EventServiceFactory factory = new EventServiceFactory(here, node("node1"));
        EventServiceManager manager = new EventServiceManager(factory, TestJira.component(AsyncTaskHelper.class),
                TestJira.component(JobScheduler.class), TestJira.component(GlobalSettingsManager.class),
                TestJira.component(ProjectMappingManager.class));
        // The dispatchers must be registered before the event is fired, or this node has nothing
        // listening for the message.
        manager.registerDispatchers();
        StubClusterManager otherNode = node("node2");
        StubClusterMessagingService other = new StubClusterMessagingService(otherNode);
        try {
            // the other node changes the repository in the shared database and tells the cluster
            GitRepositoryDao dao = TestJira.component(GitRepositoryDao.class);
            GitRepository entity = dao.getById(id);
            entity.setDisplayName(name + "-elsewhere");
            dao.save(entity);
            MultipleGitRepositoryManager repositories = TestJira.component(MultipleGitRepositoryManager.class);
            // Before the event the manager still reports the old name. This shows the later change
            // comes from the event, not from a fresh read of the database.
            assertEquals(name, repositories.getGitManager(id).getDisplayName());
            new ClusterEventService(other).fireEvent(Event.update(id));
            assertEquals(name + "-elsewhere", repositories.getGitManager(id).getDisplayName());
        } finally {
            // Closing the sender and unregistering the dispatchers in finally keeps this test's
            // listeners off the host's messaging service afterwards, even when an assertion fails.
            other.close();
            manager.unregisterDispatchers();
        }
    }
}
