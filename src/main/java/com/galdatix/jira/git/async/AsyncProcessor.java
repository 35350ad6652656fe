/*
 * Contract for a processor that runs AsyncTask work and, as an Observer, tracks which repository
 * IDs are waiting.
 */
package com.galdatix.jira.git.async;

import java.util.Collection;
import java.util.Observer;

public interface AsyncProcessor extends Observer {

    String addTask(AsyncTask entry, boolean async);

    void destroy();

    Integer getCurrentHandlingRepoId();

    Collection<Integer> getQueuedRepositories();
}
