/*
 * Serves Git smart-HTTP fetch and push for repositories the plugin hosts, on top of JGit's
 * GitServlet. The constructor installs three callbacks: a resolver that turns the URL name into a
 * hosted repository, and upload and receive factories that first require the requesting user to
 * have diff access. Each receive pack gets a pre-receive hook that rejects pushed commits not
 * referencing an existing issue of the repository's projects when validation is enabled. It also
 * gets a post-receive hook that starts an asynchronous reindex and fires a reindex event. Every
 * callback maps the JGit Repository back to its GitManager through the shared
 * multipleGitRepositoryManager.
 */
package com.galdatix.jira.git.server;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraKeyUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.cluster.event.Event;
import com.galdatix.jira.git.cluster.event.EventService;
import com.galdatix.jira.git.cluster.event.EventServiceFactory;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.visitors.AsyncIndexVisitor;
import com.galdatix.jira.git.revisions.GitPluginIndexManager;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.JiraUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.lucene.document.Document;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PostReceiveHook;
import org.eclipse.jgit.transport.PreReceiveHook;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.ServiceMayNotContinueException;
import org.eclipse.jgit.transport.UploadPack;
import org.eclipse.jgit.transport.resolver.ReceivePackFactory;
import org.eclipse.jgit.transport.resolver.RepositoryResolver;
import org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException;
import org.eclipse.jgit.transport.resolver.ServiceNotEnabledException;
import org.eclipse.jgit.transport.resolver.UploadPackFactory;

public class JiraGitServlet extends GitServlet {

    /**
     * Suffix clients usually append to the repository name in clone URLs; it is stripped before
     * the key lookup.
     */
    private static final String REPOSITORY_NAME_POSTFIX = ".git";

    /**
     * Collaborators are used by the anonymous callbacks built in the constructor and by the
     * private helpers below.
     */
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext;
    private final RevisionIndexer revisionIndexer;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final JiraUtils jiraUtils;
    private final I18nManager i18nManager;
    private final EventService eventService;

    public JiraGitServlet(MultipleGitRepositoryManager multipleGitRepositoryManager,
            GitPluginPermissionManager gitPluginPermissionManager,
            JiraGitServerAuthenticationContext jiraGitServerAuthenticationContext,
            RevisionIndexer revisionIndexer,
            JiraUtils jiraUtils,
            IssueManager issueManager,
            ProjectManager projectManager,
            I18nManager i18nManager,
            EventServiceFactory eventServiceFactory,
            final GitPluginIndexManager indexManager) {
        this.revisionIndexer = revisionIndexer;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.jiraGitServerAuthenticationContext = jiraGitServerAuthenticationContext;
        this.jiraUtils = jiraUtils;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.i18nManager = i18nManager;
        // The event service is obtained once here and reused for every push.
        this.eventService = eventServiceFactory.getService();

        setRepositoryResolver(new RepositoryResolver<HttpServletRequest>() {
            @Override
            public Repository open(HttpServletRequest req, String name) throws RepositoryNotFoundException,
                    ServiceNotEnabledException, ServiceMayNotContinueException {
                // A disabled Git server refuses every request before any name is resolved.
                if (! jiraUtils.isGitServerEnabled()) {
                    throw new ServiceNotEnabledException();
                }
                // Example: the path name "PROJ.git" becomes "PROJ", then URL-decoding turns an
                // escaped name such as "my%20repo" into "my repo" before it is used as a
                // repository key.
                if (name.endsWith(REPOSITORY_NAME_POSTFIX)) {
                    name = name.substring(0, name.length() - REPOSITORY_NAME_POSTFIX.length());
                }
                try {
                    name = URLDecoder.decode(name, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 support is required of every Java platform, so this branch is not
                    // expected to run.
                    throw Throwables.propagate(e);
                }
                GitManager gitManager = JiraGitServlet.this.multipleGitRepositoryManager.getRepositoryByKey(name);
                // Only single repositories can be served, so an aggregate manager or an unknown
                // key is reported as not found.
                if (null == gitManager || !(gitManager instanceof SingleGitManager)) {
                    throw new RepositoryNotFoundException(name);
                }
                // Comparing against Boolean.TRUE treats a null hosted flag as not hosted.
                if (!Boolean.TRUE.equals(gitManager.isHosted())) {
                    throw new ServiceNotEnabledException();
                }
                Repository repo = gitManager.getRepository();
                // GitServlet closes the repository when the request ends, so the open count is
                // raised first to keep the repository held by the GitManager usable afterwards.
                repo.incrementOpen();
                return repo;
            }
        });

        setReceivePackFactory(new ReceivePackFactory<HttpServletRequest>() {
            @Override
            public ReceivePack create(HttpServletRequest req, final Repository db) throws ServiceNotEnabledException,
                    ServiceNotAuthorizedException {
                // Authorization happens before the ReceivePack exists, so an unauthorized push
                // never reaches the hooks.
                validateRepositoryAccess(req, db);

                ReceivePack rp = new ReceivePack(db);
                rp.setPostReceiveHook(new PostReceiveHook() {
                    @Override
                    public void onPostReceive(ReceivePack rp, Collection<ReceiveCommand> commands) {
                        try {
                            // The hook cannot throw checked exceptions, so any failure is rethrown
                            // unchecked through Throwables.propagate.
                            startReindex(db);
                        } catch (Throwable t) {
                            throw Throwables.propagate(t);
                        }
                    }
                });

                rp.setPreReceiveHook(new PreReceiveHook() {

                    @Override
                    public void onPreReceive(ReceivePack rp, Collection<ReceiveCommand> commands) {
                        final GitManager gitManager = multipleGitRepositoryManager.getRepositoryByRepository(db);
                        Boolean isCommitsValidationRequired = gitManager.isCommitsValidationRequired();
                        // Validation is a per-repository setting; when it is off every pushed
                        // command is left untouched.
                        if (!isCommitsValidationRequired) {
                            return;
                        }

                        for (ReceiveCommand command : commands) {
                            Collection<RevCommit> commits;
                            try {
                                // An I/O failure while walking commits rejects this command and
                                // stops validation of the remaining commands.
                                commits = getRevCommitList(rp, gitManager.getRepository(), command.getOldId().name(), command.getNewId().name());
                            } catch (IOException e) {
                                command.setResult(ReceiveCommand.Result.REJECTED_OTHER_REASON, e.getMessage());
                                return;
                            }
                            // A global repository is checked against every project; otherwise only
                            // the projects mapped to this repository count.
                            Collection<Long> projectIds = gitManager.isGlobal() ? Collections2.transform(projectManager.getProjectObjects(), new Function<Project, Long>() {
                                @Override
                                public Long apply(Project project) {
                                    return project.getId();
                                }
                              }) : multipleGitRepositoryManager.getMappingProjectsForRepository(gitManager.getId());
                            Map<Long, Project> projects = new HashMap<Long, Project>();

                            for (Long projectId : projectIds) {
                                Project project = projectManager.getProjectObj(projectId);
                                projects.put(projectId, project);
                            }
                            // A commit passes if at least one project accepts it; the first commit
                            // that every project rejects rejects the whole command, and the break
                            // moves on to the next command.
                            for (RevCommit commit : commits) {

                                // commits that are already indexed are not validated again
                                try {
                                    // If the index lookup throws, the exception is swallowed and
                                    // the commit is validated as usual.
                                    Document doc = indexManager.getByRevisionAndTime(commit.name(), commit.getCommitTime());
                                    if (null != doc) {

                                        continue;
                                    }
                                } catch (Exception e) {
                                }
                                String lastFailureMessage = null;
                                boolean areAllProjectsFailed = true;
                                for (Long projectId : projectIds) {
                                    // Only the failure text of the last project that rejected the
                                    // commit is kept and shown to the client.
                                    String failureMessage = findReasonToFailCommit(projects.get(projectId).getKey(), projects, commit);
                                    if (null != failureMessage) {
                                        lastFailureMessage = failureMessage;
                                    } else {
                                        areAllProjectsFailed = false;
                                    }
                                }
                                if (areAllProjectsFailed) {
                                    command.setResult(ReceiveCommand.Result.REJECTED_OTHER_REASON, lastFailureMessage);
                                    break;
                                }

                            }
                        }

                    }

                });

                return rp;
            }


        });
        setUploadPackFactory(new UploadPackFactory<HttpServletRequest>() {
            @Override
            public UploadPack create(HttpServletRequest req, Repository db) throws ServiceNotEnabledException,
                    ServiceNotAuthorizedException {
                validateRepositoryAccess(req, db);
                return new UploadPack(db);
            }
        });
    }

    /**
     * The same diff-access check guards both fetch and push; a request without an authenticated
     * user is refused before any permission lookup.
     */
    private void validateRepositoryAccess(HttpServletRequest req, Repository db) throws ServiceNotAuthorizedException {
        ApplicationUser user = jiraGitServerAuthenticationContext.getUser(req);
        if (user == null) {
            throw new ServiceNotAuthorizedException();
        }
        GitManager gitManager = multipleGitRepositoryManager.getRepositoryByRepository(db);
        if (!gitPluginPermissionManager.hasDiffAccessByRepository(gitManager.getId(), user)) {
            throw new ServiceNotAuthorizedException();
        }
    }

    /**
     * Indexing runs asynchronously through the visitor, and the event then announces the reindex
     * of this one repository id through the cluster event service.
     */
    private void startReindex(Repository db) throws IOException, URISyntaxException, IndexException, GitPluginException {
        GitManager gitManager = multipleGitRepositoryManager.getRepositoryByRepository(db);
        gitManager.visit(new AsyncIndexVisitor(revisionIndexer));
        eventService.fireEvent(Event.reindex(Collections.singleton(gitManager.getId())));
    }

    /**
     * Returns null when the commit is acceptable for the given project, otherwise a localized
     * reason. When the message contains no issue key at all, the reason names the single project
     * key or, with several projects, all keys joined by ", ".
     */
    private String findReasonToFailCommit(final String jiraProjectKey, Map<Long, Project> projects, RevCommit commit) {
        String message = commit.getFullMessage();
        if (!JiraKeyUtils.isKeyInString(message)) {
            Collection<String> keys = Collections2.transform(projects.values(), new Function<Project, String>() {
                @Override
                public String apply(Project project) {
                    return project.getKey();
                }
              });
            return i18nManager
                    .getText("git.server.error.commits.must.reference", commit.name(), projects.size() == 1? jiraProjectKey : Joiner.on(", ").join(keys));
        }
        // Issue keys are kept only if they start with this project's key, so keys of other
        // projects cannot satisfy this project.
        Collection<String> keys = Collections2.filter(JiraKeyUtils.getIssueKeysFromString(message), new Predicate<String>() {
            @Override
            public boolean apply(String s) {
                return s.startsWith(jiraProjectKey);
            }
        });
        if (keys.isEmpty()) {
            return i18nManager.getText("git.server.error.commits.must.reference", commit.name(), jiraProjectKey);
        }
        String lastError = null;
        // The first key that resolves to an existing issue accepts the commit; only when none
        // exist is the error for the last unresolved key returned.
        for (String issueKey : keys) {
            // The key is upper-cased for the lookup, so a lower-case reference in the message can
            // still match.
            Issue issue = issueManager.getIssueObject(issueKey.toUpperCase());
            if (issue == null) {
                lastError = i18nManager.getText("git.server.error.not.valid.issue", issueKey);
            } else {
                return null;
            }
        }
        return lastError;


    }

    /**
     * Collects the commits a ref update introduces: reachable from the new id but not from the old
     * id or from any object the server advertised to the client. Example: main moves from A to C
     * with B between them, and the walk yields C and B.
     */
    private static List<RevCommit> getRevCommitList(final ReceivePack rp, final Repository repository, final String startRangeId, final String endRangeId) throws IOException {
        List<RevCommit> list = new ArrayList<RevCommit>();
        // an empty repository has nothing to walk
        if (!(new File(repository.getDirectory(), "objects").list().length > 2 || new File(repository.getDirectory(), "objects/pack").list().length > 0)) {
            // A repository whose objects directory holds no more than two entries and no pack
            // files is treated as empty, so nothing is validated.
            return list;
        }

        final ObjectId endRange = repository.resolve(endRangeId);
        final ObjectId startRange = repository.resolve(startRangeId);

        try (RevWalk rw = new RevWalk(repository)) {
            // A zero new id means the ref is being deleted, so there are no new commits to check.
            if (endRange.equals(ObjectId.zeroId())) {
                return list;
            }
            rw.markStart(rw.parseCommit(endRange));
            // A zero old id means a new ref, so the walk is bounded only by the advertised
            // objects.
            if (!startRange.equals(ObjectId.zeroId())) {
                rw.markUninteresting(rw.parseCommit(startRange));
            }
            // Excluding advertised tips skips commits the server already has on other refs, so
            // only newly sent commits are checked.
            for (final ObjectId edge : rp.getAdvertisedObjects()) {
                rw.markUninteresting(rw.parseCommit(edge));
            }

            for (final RevCommit rev : rw) {
                list.add(rev);
            }

            return list;
        }
    }
}
