/*
 * Logs in to a GitLab server with a username and password, lists its projects as
 * ExternalRepository objects, and turns GitLab-library and I/O failures into this program's own
 * exceptions. The constructor must succeed before getRepositories can be used, since it sets the
 * shared api client and host URL that getRepositories reads.
 */
package com.galdatix.jira.git.integration.gitlab;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.exception.HttpConnectionException;
import com.galdatix.jira.git.exception.OperationException;
import com.galdatix.jira.git.exception.SslHandshakeException;
import com.galdatix.jira.git.exception.WrongUsernamePasswordException;
import com.galdatix.jira.git.integration.ExternalApi;
import com.galdatix.jira.git.integration.model.ExternalRepository;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.SSLHandshakeException;

import org.gitlab.api.GitlabAPI;
import org.gitlab.api.GitlabAPIException;
import org.gitlab.api.GitlabWrongCredentialsException;
import org.gitlab.api.models.GitlabProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitLabApi implements ExternalApi {

    private static final Logger log = LoggerFactory.getLogger(GitLabApi.class);

    /**
     * Copies a project's fields into ExternalRepository, taking the namespace path rather than the
     * namespace object; a null project maps to null instead of failing.
     */
    public static final Function<GitlabProject, ExternalRepository> TO_EXTERNAL_REPOSITORY = new Function<GitlabProject, ExternalRepository>() {
        @Nullable
        @Override
        public ExternalRepository apply(@Nullable GitlabProject gitlabProject) {
            return null == gitlabProject ? null : new ExternalRepository(gitlabProject.getId(), gitlabProject.getName(), gitlabProject.getNamespace().getPath(),
                    gitlabProject.getDescription(), gitlabProject.getDefaultBranch(), gitlabProject.getSshUrl(), gitlabProject.getWebUrl(), gitlabProject.getHttpUrl());
        }
    };

    private GitlabAPI api;
    private final String hostUrl;

    public GitLabApi(String hostUrl, String username, String password, boolean disableSslVerification) throws SslHandshakeException, OperationException {
        this.hostUrl = hostUrl;
        try {
            // The 30000 argument is passed straight through, and disableSslVerification is handed
            // on to the GitLab library unchanged.
            this.api = GitlabAPI.create(hostUrl, username, password, 30000, disableSslVerification);
        } catch (GitlabWrongCredentialsException e) {
            throw new WrongUsernamePasswordException();
        } catch (GitlabAPIException e) {
            log.info("External service {} failed to respond", hostUrl, e);
            throw new OperationException(e);
        } catch (SSLHandshakeException e) {
            throw new SslHandshakeException(e);
        } catch (IOException e) {
            log.info("External service {} failed to respond {}", hostUrl, e.getMessage(), e);
            throw new OperationException(e);
        } catch (Throwable e) {
            log.info("External service {} failed to respond with the error: {}", hostUrl, e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public Collection<ExternalRepository> getRepositories()
            throws HttpConnectionException, OperationException {
        List<GitlabProject> projects;
        try {
            projects = this.api.getProjects();
            // Collections2.transform returns a lazy view, so TO_EXTERNAL_REPOSITORY runs each time
            // the caller iterates, outside this try block.
            return Collections2.transform(projects, TO_EXTERNAL_REPOSITORY);
        } catch (GitlabAPIException e) {
            log.info("External service {} failed to respond with response code {}", hostUrl, e.getResponseCode());
            throw new OperationException(e);
        } catch (SSLHandshakeException e) {
            throw new HttpConnectionException(e);
        } catch (IOException e) {
            log.info("External service {} access failed", hostUrl, e);
            throw new OperationException(e);
        } catch (Throwable e) {
            log.info("External service {} access failed with the error: {}", hostUrl, e.getMessage(), e);
            throw e;
        }
    }
}
