/*
 * Wraps a pooled GitlabAPI client for one GitLab host behind the ExternalApi interface. It
 * converts GitLab projects and merge requests into the plugin's own model, and turns library and
 * I/O failures into the plugin's exception types. The constructor gets the client from a
 * GitLabApiPool and fails at once if connecting or logging in fails, so every later call works on
 * a client held in the api field. Repository listing chooses between a plain project query and one
 * with extra scan query parameters, depending on the host URL.
 */
package com.galdatix.jira.git.integration.gitlab;

import com.alnodex.common.integration.GitLabApiPool;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.HttpConnectionException;
import com.galdatix.jira.git.exception.SslHandshakeException;
import com.galdatix.jira.git.exception.external.BranchNotExistException;
import com.galdatix.jira.git.exception.external.CantConnectToGitLabException;
import com.galdatix.jira.git.exception.external.WrappedGitlabAPIException;
import com.galdatix.jira.git.exception.external.WrappedGitlabBranchCreationException;
import com.galdatix.jira.git.exception.params.WrongUsernamePasswordException;
import com.galdatix.jira.git.exception.repository.WrongGitLabServerUrlException;
import com.galdatix.jira.git.integration.ExternalApi;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.integration.model.GitLabRepository;
import com.galdatix.jira.git.integration.model.MergeRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLHandshakeException;

import org.gitlab.api.GitlabAPI;
import org.gitlab.api.GitlabAPIException;
import org.gitlab.api.GitlabWrongCredentialsException;
import org.gitlab.api.models.GitlabMergeRequest;
import org.gitlab.api.models.GitlabProject;

public class CachedGitLabApi implements ExternalApi {

    /**
     * Converts a GitLab project into a GitLabRepository, passing id, name, namespace path,
     * description, default branch, SSH, web and HTTP URLs and the merge-requests-enabled flag in
     * that order; a null project maps to null instead of throwing.
     */
    public static final Function<GitlabProject, ExternalRepository> TO_EXTERNAL_REPOSITORY = new Function<GitlabProject, ExternalRepository>() {
        @Nullable
        @Override
        public ExternalRepository apply(@Nullable GitlabProject gitlabProject) {
            return null == gitlabProject ? null : new GitLabRepository(
                            gitlabProject.getId(),
                            gitlabProject.getName(),
                            gitlabProject.getNamespace().getPath(),
                            gitlabProject.getDescription(),
                            gitlabProject.getDefaultBranch(),
                            gitlabProject.getSshUrl(),
                            gitlabProject.getWebUrl(),
                            gitlabProject.getHttpUrl(),
                            gitlabProject.isMergeRequestsEnabled());
        }
    };

    /**
     * Passed as the project-count limit, so listing is effectively unbounded.
     */
    private static final int MAX_GITLAB_REPOS = Integer.MAX_VALUE;
    /**
     * Set once by the constructor and not reassigned anywhere in this class.
     */
    private GitlabAPI api;
    private final String hostUrl;
    /**
     * Extra query string sent when listing projects on hosts other than the gitlab.com address;
     * see getRepositories.
     */
    private final String scanQueryParams;
    private static final String GITLAB_HOST = "https://gitlab.com";

    public CachedGitLabApi(String hostUrl,
                           String username,
                           String password,
                           boolean disableSslVerification,
                           boolean loginPasswdAuthRefused,
                           String scanQueryParams,
                           GitLabApiPool gitLabApiPool)
                throws SslHandshakeException, GitPluginException {
        this.hostUrl = hostUrl;
        this.scanQueryParams = scanQueryParams;
        try {
            // Any failure in this call aborts construction, so no instance exists without a
            // client.
            api = gitLabApiPool.get(hostUrl, username, password, 30000, disableSslVerification, loginPasswdAuthRefused);
        } catch (GitlabAPIException e) {
            throw new CantConnectToGitLabException(e);
        } catch (SSLHandshakeException e) {
            throw new SslHandshakeException(e);
        } catch (GitlabWrongCredentialsException e) {
            throw new WrongUsernamePasswordException(e);
        } catch (FileNotFoundException e) {
            throw new WrongGitLabServerUrlException(e);
        } catch (Error e) {
            throw new CantConnectToGitLabException(e);
        } catch (Throwable e) {
            throw new CantConnectToGitLabException(e);
        }
    }

    @Override
    public Collection<ExternalRepository> getRepositories() throws HttpConnectionException, GitPluginException {
        try {
            // the scan query params are only applied to self-hosted GitLab servers
            boolean isGitLabCom = hostUrl.startsWith(GITLAB_HOST);
            List<GitlabProject> projects = isGitLabCom ? api.getProjects(MAX_GITLAB_REPOS)
                : api.getProjects(scanQueryParams, MAX_GITLAB_REPOS);
            // Guava returns a lazy view: TO_EXTERNAL_REPOSITORY runs on each element access, not
            // once here, so mapping errors surface later, outside this try block.
            return Collections2.transform(projects, TO_EXTERNAL_REPOSITORY);
        } catch (GitlabAPIException e) {
            throw new WrappedGitlabAPIException(e);
        } catch (SSLHandshakeException e) {
            throw new SslHandshakeException(e);
        } catch (IOException e) {
            throw new WrappedGitlabAPIException(e);
        } catch (Throwable e) {
            throw new WrappedGitlabAPIException(e);
        }
    }

    @Override
    public void createBranch(String gitLabProjectId, String creatingBranchName, String baseSha) {
        try {
                // Only IOException is wrapped, and the wrapper carries the base SHA; runtime
                // exceptions from the client pass through unchanged.
                api.createBranch(gitLabProjectId, creatingBranchName, baseSha);
        }  catch (IOException e) {
            throw new WrappedGitlabBranchCreationException(e, baseSha);
        }
    }

    @Override
    public void deleteBranch(String gitLabProjectId, String branchName, String commitId) {
        try {
            api.deleteBranch(gitLabProjectId, branchName);
        }  catch (FileNotFoundException e) {
            throw new BranchNotExistException(e, branchName);
        } catch (IOException e) {
            throw new WrappedGitlabAPIException(e);
        }
    }

    @Override
    public MergeRequest createMergeRequest(String gitLabProjectId, String sourceBranchName, String targetBranchName, String assigneeId, String title) {
        // A null assignee id passes null to the client; a non-numeric id throws
        // NumberFormatException here, before the try, so it is not wrapped.
        Integer assignee = assigneeId == null ? null : Integer.parseInt(assigneeId);
        try {
            GitlabMergeRequest mr = api.createMergeRequest(gitLabProjectId, sourceBranchName, targetBranchName, assignee, title);
            MergeRequest res = MergeRequest.TRANSFORM_BY_CONSTRUCTOR.apply(mr);
            return res;
        } catch (IOException e) {
            throw new WrappedGitlabAPIException(e);
        }
    }

    @Nonnull
    @Override
    public Collection<MergeRequest> getMergeRequests(String gitLabProjectId) {
        try {
            List<GitlabMergeRequest> mergeRequests = api.getMergeRequests(gitLabProjectId);
            // This is the same lazy Guava view as in getRepositories: conversion happens when the
            // caller iterates.
            Collection<MergeRequest> res = Collections2.transform(mergeRequests, MergeRequest.TRANSFORM_BY_CONSTRUCTOR);
            return res;
        } catch (IOException e) {
            throw new WrappedGitlabAPIException(e);
        }
    }

    @Nonnull
    @Override
    public Collection<MergeRequest> getMergeRequestsUpdatedSince(String gitLabProjectId, Date since) {
        try {
            // The date filtering is done by the client call; this method only converts what comes
            // back, lazily as above.
            List<GitlabMergeRequest> mergeRequests = api.getMergeRequestsUpdatedSince(gitLabProjectId, since);
            Collection<MergeRequest> res = Collections2.transform(mergeRequests, MergeRequest.TRANSFORM_BY_CONSTRUCTOR);
            return res;
        } catch (IOException e) {
            throw new WrappedGitlabAPIException(e);
        }
    }
}
