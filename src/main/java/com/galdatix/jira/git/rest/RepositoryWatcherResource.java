/*
 * Turns watching of a repository on or off for the caller through PUT /watch, then replies with
 * the requested state and the repository's current watcher count as JSON.
 */
package com.galdatix.jira.git.rest;

import com.galdatix.jira.git.exception.UnauthorizedException;
import com.galdatix.jira.git.notifications.RepositoryWatchManager;

import javax.ws.rs.FormParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@Path("/watch")
public class RepositoryWatcherResource {
    /**
     * Immutable reply; PROPERTY access means the annotated getters, not the fields, produce the
     * watched and watchersCount elements.
     */
    @XmlAccessorType(XmlAccessType.PROPERTY)
    private static class WatchedResponse {
        private final boolean watched;
        private final int watchersCount;

        public WatchedResponse(boolean watched, int watchersCount) {
            this.watched = watched;
            this.watchersCount = watchersCount;
        }

        @XmlElement
        public boolean isWatched() {
            return watched;
        }

        @XmlElement
        public int getWatchersCount() {
            return watchersCount;
        }
    }
    private final RepositoryWatchManager repositoryWatchManager;

    public RepositoryWatcherResource(RepositoryWatchManager repositoryWatchManager) {
        this.repositoryWatchManager = repositoryWatchManager;
    }

    /**
     * The count is read after watchRepo, so it includes this request's change. The watched flag
     * sent back is the requested value echoed back, not a value read again from the manager.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public Response changeWatched(
            @FormParam("repoId") int repoId,
            @FormParam("watched") boolean watched) throws UnauthorizedException {
        repositoryWatchManager.watchRepo(repoId, watched);
        int cnt = repositoryWatchManager.getWatcherCount(repoId);
        WatchedResponse result = new WatchedResponse(watched, cnt);
        return Response.ok(result).build();
    }
}
