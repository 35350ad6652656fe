/*
 * Anonymous REST webhook that starts a repository reindex when called at /reindex/{secret}. GET
 * and the POST handlers answer a GitHub ping event with 200 at once; otherwise they, like PUT,
 * pass the secret and any parsed payload to reindex. reindex checks the secret against the
 * configured REINDEX webhook, collects clone URLs from the payload's repository object, and starts
 * a background thread. That thread matches the URLs to repositories by origin, or takes all
 * top-level repositories when there are none, and calls AsyncTaskHelper.doBigReindex. The HTTP
 * reply never waits for or reports on the reindex.
 */
package com.galdatix.jira.git.rest.webhook;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.WebHook;
import com.galdatix.jira.git.WebHooksManager;
import com.galdatix.jira.git.ao.model.WebHookEntry;
import com.galdatix.jira.git.async.AsyncTaskHelper;
import com.galdatix.jira.git.cluster.event.EventService;
import com.galdatix.jira.git.cluster.event.EventServiceFactory;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@Path("/reindex")
public class ReindexWebHook {
  /**
   * Keys looked up in the payload's repository object, in this order. Every non-blank value is
   * kept, so one payload can yield several URLs to match.
   */
  static final String[] URL_PARAMS = new String[]{"git_http_url", "git_ssh_url", "git_url", "ssh_url", "clone_url"};
  /**
   * Value of the X-GitHub-Event header that is answered with 200 without checking the secret or
   * reindexing.
   */
  static final String GITHUB_INIT_WEBHOOK = "ping";
  /**
   * Stripped from both payload URLs and repository origins, so "repo.git" and "repo" compare
   * equal.
   */
  private static String _GIT = ".git";

  /**
   * Keeps only the payload's repository object as a raw map; every other key is ignored. URL
   * values are therefore read by key and cast to String.
   */
  @JsonAutoDetect
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  static class RepositoryInfo {
    private Map<String, Object> repository;

    public RepositoryInfo() {

    }


    public Map<String, Object> getRepository() {
      return repository;
    }

    public void setRepository(final Map<String, Object> repository) {
      this.repository = repository;
    }
  }

  private static Logger _log = Logger.getLogger(ReindexWebHook.class);
  /**
   * Passed as the third argument to doBigReindex for every reindex started here.
   */
  private static boolean FIRE_REINDEX_EVENT = true;

  private final WebHooksManager manager;
  private final MultipleGitRepositoryManager gitManager;
  private final EventService eventService;
  private final AsyncTaskHelper asyncTaskHelper;


  public ReindexWebHook(final WebHooksManager manager, final AsyncTaskHelper asyncTaskHelper,
                        final MultipleGitRepositoryManager gitManager, final EventServiceFactory eventServiceFactory) {
    this.manager = manager;
    this.asyncTaskHelper = asyncTaskHelper;
    this.gitManager = gitManager;
    this.eventService = eventServiceFactory.getService();
  }

  /**
   * Shared by every handler except HEAD. It checks the secret, gathers URLs on the request thread,
   * and leaves the repository lookup and reindex to a new thread. A null info means no URLs, which
   * selects all top-level repositories.
   */
  Response reindex(final String secret, final ReindexWebHook.RepositoryInfo info) {
    WebHook webHook = manager.getWebHook(WebHookEntry.Type.REINDEX);

    // The null check runs first so getSecret is never called on a missing webhook. A missing
    // webhook, a wrong secret and a disabled webhook all give the same 404.
    if (null == webHook || !webHook.getSecret().equals(secret) || !webHook.isEnabled()) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    final List<String> urls = new ArrayList<String>();

    // info is null for GET, PUT, a POST without a body, and an unreadable form payload.
    if(null != info) {
      Map<String, Object> repository = info.getRepository();
      if (null != repository) {
        for (String urlParam : URL_PARAMS) {
          String url = (String) repository.get(urlParam);
          if (StringUtils.isNotBlank(url)) {
            urls.add(cutGitSufix(url));
          }
        }
      }
    }

    // reindex in background; without known urls all top-level repositories are reindexed
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Any Throwable is caught and logged, because the HTTP response has already been sent and
        // there is no caller to report to.
        try {
          Collection<GitManager> repositories = getRepositoriesByUrls(urls);
          asyncTaskHelper.doBigReindex(repositories, true, FIRE_REINDEX_EVENT);
        } catch (Throwable ex) {
          _log.error("Error while calling start reindex webhook", ex);
        }
      }

      private Collection<GitManager> getRepositoriesByUrls(final List<String> urls) {
        // No URLs in the payload means every top-level repository is reindexed.
        if (urls.isEmpty()) {
          return gitManager.getTopManagersList();
        }

        Collection<SingleGitManager> singleGitManagers = gitManager.getSingleGitManagerList();

        // Collections2.filter returns a lazy view. Copying it into an ArrayList on return runs the
        // predicate once per repository and fixes the result.
        Collection<SingleGitManager> reposToBeIndexed = Collections2.filter(singleGitManagers, new Predicate<SingleGitManager>() {
          @Override
          public boolean apply(@Nullable final SingleGitManager repository) {
            // A null origin stays null after cutGitSufix, and url.equals(null) is false, so such a
            // repository never matches.
            String origin = repository.getOrigin();
            origin = cutGitSufix(origin);
            // A repository is kept if its origin equals any collected URL. It appears once even
            // when several URLs match.
            for (String url : urls) {
              if (url.equals(origin)) {
                return true;
              }
            }
            return false;
          }
        });
        return new ArrayList<GitManager>(reposToBeIndexed);
      }

    }, "galdatix-gitplugin-ReindexWebHook-thread").start();

    // 200 is returned straight after the thread starts, whether or not any repository matches.
    return Response.ok().build();
  }

  @VisibleForTesting
  protected static String cutGitSufix(final String url) {
    // Only one trailing ".git" is removed. For example, "repo.git" becomes "repo", "repo.git.git"
    // becomes "repo.git", "repo" is unchanged, and null stays null.
    return url == null ? null : url.endsWith(_GIT) ? url.substring(0, url.length() - _GIT.length()) : url;
  }

  @GET
  @AnonymousAllowed
  @Path("/{secret}")

  public Response reindexGet(@PathParam("secret") final String secret, @HeaderParam("X-GitHub-Event") final String event) {
    if (GITHUB_INIT_WEBHOOK.equals(event)) {
      return Response.ok().build();
    } else {
      return reindex(secret, null);
    }
  }

  @HEAD
  @AnonymousAllowed
  @Path("/{secret}")
  public Response reindexHead(@PathParam("secret") final String secret, @HeaderParam("X-GitHub-Event") final String event) {
    // Logs the call and answers 200 without checking the secret or starting a reindex.
    _log.error("reindexHead");
    return Response.ok().build();
  }

  @POST
  @AnonymousAllowed
  @Path("/{secret}")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response reindexPost_Json(@PathParam("secret") final String secret, final RepositoryInfo info, @HeaderParam("X-GitHub-Event") final String event) {
    if (GITHUB_INIT_WEBHOOK.equals(event)) {
      return Response.ok().build();
    } else {
      return reindex(secret, info);
    }
  }

  @POST
  @AnonymousAllowed
  @Path("/{secret}")
  @Consumes("application/x-www-form-urlencoded")
  public Response reindexPost_FormUrlEncoded(@PathParam("secret") final String secret, @FormParam("payload") final String infoJson, @HeaderParam("X-GitHub-Event") final String event) {
    if (GITHUB_INIT_WEBHOOK.equals(event)) {
      return Response.ok().build();
    } else {
      try {
        final ObjectMapper mapper = new ObjectMapper();
        // Field visibility ANY lets Jackson fill the private repository field directly.
        mapper.setVisibilityChecker(mapper.getVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY));
        ReindexWebHook.RepositoryInfo info = mapper.readValue(infoJson, ReindexWebHook.RepositoryInfo.class);

        return reindex(secret, info);
      } catch (IOException ex) {
        // An unreadable payload still goes through the secret check but carries no URLs, so all
        // top-level repositories are reindexed.
        return reindex(secret, null);
      }
    }

  }

  @POST
  @AnonymousAllowed
  @Path("/{secret}")
  public Response reindexPost(@PathParam("secret") final String secret, @HeaderParam("X-GitHub-Event") final String event) {
    if (GITHUB_INIT_WEBHOOK.equals(event)) {
      return Response.ok().build();
    } else {
      return reindex(secret, null);
    }
  }

  @PUT
  @AnonymousAllowed
  @Path("/{secret}")
  public Response reindexPut(@PathParam("secret") final String secret) {
    // PUT has no ping check and always goes through the secret check and a full top-level reindex.
    return reindex(secret, null);
  }
}
