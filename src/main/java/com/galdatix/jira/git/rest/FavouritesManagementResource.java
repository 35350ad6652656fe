/*
 * Exposes the current user's favourite repositories over REST: list all favourite ids, check one
 * repository, add one, or remove one. Each endpoint first asks GitPluginPermissionManager for the
 * current user and throws UnauthorizedException when none is returned. Otherwise it delegates to
 * FavouritesRepoManager with the repository id from the path and that user, then answers 200 OK
 * with a DefaultRestResponse or one of the two nested subclasses. Favourites are thus kept per
 * user, and the resource holds no state beyond its two collaborators.
 */
package com.galdatix.jira.git.rest;

import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.exception.UnauthorizedException;
import com.galdatix.jira.git.gitviewer.management.FavouritesRepoManager;

import java.util.Collection;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
* Service for manipulating with favorite repositories
*/
@Path("/favourites")
public class FavouritesManagementResource {
    /**
     * Reply for the list endpoint; field access makes JAXB map the repositories field itself,
     * alongside the inherited success fields.
     */
    @XmlRootElement(name = "FavouritesRepositoriesResult")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FavouritesRepositoriesResult extends DefaultRestResponse {

        @SuppressWarnings("unused")//used in rest services
        @XmlElement
        private Collection<Integer>  repositories;

        public Collection<Integer> getRepositories() {
            return repositories;
        }

        public void setRepositories(Collection<Integer> repositories) {
            this.repositories = repositories;
        }
    }

    /**
     * Reply for the single-repository check, holding the repository id echoed from the path and
     * whether that repository is a favourite of the current user.
     */
    @XmlRootElement(name = "FavouriteRepositoryResult")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FavouriteRepositoryResult extends DefaultRestResponse {

        @SuppressWarnings("unused")//used in rest services
        @XmlElement
        private int repoId;

        @XmlElement
        private boolean isFavourite;

        public long getRepoId() {
            return repoId;
        }

        public void setRepoId(int repoId) {
            this.repoId = repoId;
        }


        public boolean isFavourite() {
            return isFavourite;
        }

        public void setFavourite(boolean favourite) {
            isFavourite = favourite;
        }
    }

    private static Logger logger = Logger.getLogger(FavouritesManagementResource.class);

    private final FavouritesRepoManager favouritesRepoManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;

    public FavouritesManagementResource(FavouritesRepoManager favouritesRepoManager,
                                        GitPluginPermissionManager gitPluginPermissionManager) {
        this.favouritesRepoManager = favouritesRepoManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRepositories() throws UnauthorizedException {
        FavouritesRepositoriesResult result = new FavouritesRepositoriesResult();
        ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        // Without a current user there is nobody to key favourites by, so the method throws
        // instead of building a failure reply.
        if(user != null) {
            result.setRepositories(favouritesRepoManager.getFavouriteRepositoriesIds(user));
            result.setSuccess(true);

            return Response.ok(result).build();
        } else {
            throw new UnauthorizedException("Current user is null");
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}")
    public Response getRepository(@PathParam("repoId") int repoId) throws UnauthorizedException {
        FavouriteRepositoryResult result = new FavouriteRepositoryResult();
        ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        if(user != null) {
            // Example: GET /favourites/7 yields repoId 7, with isFavourite true only if repository
            // 7 is among this user's favourites.
            result.setFavourite(favouritesRepoManager.isFavouriteRepo(repoId, user));
            result.setRepoId(repoId);
            result.setSuccess(true);

            return Response.ok(result).build();
        } else {
            throw new UnauthorizedException("Current user is null");
        }
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}")
    public Response addRepository(@PathParam("repoId") int repoId) throws UnauthorizedException {
        DefaultRestResponse result = new DefaultRestResponse();
        ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        if(user != null) {
            // The reply has no payload, only the success flag, so a client that wants the updated
            // list calls GET /favourites again.
            favouritesRepoManager.addRepoToFavourites(repoId, user);
            result.setSuccess(true);

            return Response.ok(result).build();
        } else {
            throw new UnauthorizedException("Current user is null");
        }
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}")
    public Response deleteRepository(@PathParam("repoId") int repoId) throws UnauthorizedException {
        DefaultRestResponse result = new DefaultRestResponse();
        ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        if(user != null) {
            // Mirror of addRepository, reached through the DELETE verb on the same path.
            favouritesRepoManager.removeRepoFromFavourites(repoId, user);
            result.setSuccess(true);

            return Response.ok(result).build();
        } else {
            throw new UnauthorizedException("Current user is null");
        }
    }
}
