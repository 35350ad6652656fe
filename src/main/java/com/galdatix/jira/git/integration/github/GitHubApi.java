package com.galdatix.jira.git.integration.github;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.SslHandshakeException;
import com.galdatix.jira.git.exception.external.BranchNotExistException;
import com.galdatix.jira.git.exception.external.MergeRequestCreationException;
import com.galdatix.jira.git.exception.external.WrappedGithubAPIException;
import com.galdatix.jira.git.exception.external.WrappedGithubBranchCreationException;
import com.galdatix.jira.git.exception.operations.OperationException;
import com.galdatix.jira.git.exception.repository.InvalidOriginException;
import com.galdatix.jira.git.exception.repository.WrongGitHubServerUrlException;
import com.galdatix.jira.git.integration.ExternalApi;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.integration.model.GitHubRepository;
import com.galdatix.jira.git.integration.model.MergeRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLHandshakeException;

import org.github.api.GithubClient;
import org.github.api.GithubClient.GithubPullRequest;
import org.github.api.GithubClient.GithubRepository;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper that delegates calls to {@link GithubClient} to perform available
 * operations with GitHub/GitHub Server API using defined credentials.
 * 
 */
public class GitHubApi implements ExternalApi {
	private static Logger log = LoggerFactory.getLogger(GitHubApi.class);
	
	/**
	 * Maps a client repository to the plugin model. The numeric id becomes its decimal string, the
	 * third constructor argument is always null, and a null input maps to null rather than
	 * throwing.
	 */
	public static final Function<GithubRepository, ExternalRepository> TO_EXTERNAL_REPOSITORY = new Function<GithubRepository, ExternalRepository>() {
		@Override
		@Nullable
		public ExternalRepository apply(@Nullable GithubRepository githubRepository) {
			return null == githubRepository ? null : new GitHubRepository(String.valueOf(githubRepository.getId()), githubRepository.getName(), null,
					githubRepository.getDescription(), githubRepository.getDefaultBranch(), githubRepository.getSshUrl(), githubRepository.getHtmlUrl(),
					githubRepository.getCloneUrl(), githubRepository.getApiUrl());
		}
	};
	
	private GithubClient client;
	private final String hostUrl;
	
	/**
	 * Creates GitHub API wrapper, instantiates underlying <code>GithubClient</code> and configures it with provided credentials.
	 * 
	 * @param hostUrl url to GitHub server location
	 * @param username username to connect to server
	 * @param password password to connect to server
	 * @param disableSslVerification whether SSL certificate verification is disabled
	 * @throws SslHandshakeException if SSL handshake has failed
	 * @throws GitPluginException if the host url is malformed or {@link GithubClient} cannot be instantiated
	 */
	public GitHubApi(String hostUrl, String username, String password, boolean disableSslVerification) throws SslHandshakeException, GitPluginException {
		this.hostUrl  = hostUrl;
		
		try {
			// Only checks that hostUrl parses as a URL. The object is discarded, and the client is
			// built without the host, which is passed on each call instead.
			new URL(hostUrl);
		} catch (MalformedURLException e) {
			throw new InvalidOriginException(hostUrl);
		}
		
		try {
			// Any failure here, errors included, is wrapped so callers get a plugin exception
			// rather than a raw client failure.
			this.client = new GithubClient(disableSslVerification, 30, username, password, log);
		} catch (Throwable ex) {
			throw new WrappedGithubAPIException(ex);
		}
	}

	/**
	 * Resolves repositories that are available for defined credentials.
	 * 
	 * @return list of repositories
	 * @throws SslHandshakeException if SSL handshake has failed
	 * @throws OperationException if connection or parsing data has failed or any other exceptional case occurred
	 */
	@Override
	public Collection<ExternalRepository> getRepositories() throws SslHandshakeException, OperationException {
		try {
			// The transformed collection is a lazy Guava view. Each element is converted when it
			// is read, not here, so callers that keep it should copy it.
			List<GithubRepository> repositories = client.getRepositories(hostUrl);
			return Collections2.transform(repositories, TO_EXTERNAL_REPOSITORY);
		} catch (MalformedURLException e) {
			throw new InvalidOriginException(hostUrl);
		} catch (SSLHandshakeException e) {
			throw new SslHandshakeException(e);
		} catch (IOException e) {
			throw new WrappedGithubAPIException(e);
		} catch (JSONException e) {
			throw new WrongGitHubServerUrlException(e);
		} catch (Throwable e) {
			throw new WrappedGithubAPIException(e);
		}
	}

	/**
	 * Creates branch using {@link GithubClient} instance with provided parameters.
	 * 
	 * @param repoUrl API url of the repository
	 * @param branchName name of branch to create
	 * @param baseSha SHA of source record to branch off
	 * @throws WrappedGithubBranchCreationException if IO error has occurred
	 * @see GithubClient#createBranch(String, String, String)
	 */
	@Override
	public void createBranch(String repoUrl, String branchName, String baseSha) {
		try {
			this.client.createBranch(repoUrl, branchName, baseSha);
		} catch (IOException e) {
			// Only IOException is caught here, and the base SHA is passed along to the exception.
			throw new WrappedGithubBranchCreationException(e, baseSha);
		}
	}

	/**
	 * commitId is accepted for the interface but not sent. A missing branch surfaces as
	 * FileNotFoundException, which must be caught before the wider IOException.
	 */
	@Override
	public void deleteBranch(String repoUrl, String branchName, String commitId) {
		try {
			this.client.deleteBranch(repoUrl, branchName);
		} catch (FileNotFoundException e) {
			throw new BranchNotExistException(e, branchName);
		} catch (IOException e) {
			throw new WrappedGithubAPIException(e);
		}
	}

	/**
	 * assigneeId is not sent. A FileNotFoundException, caught before the wider IOException,
	 * becomes a merge request creation error.
	 */
	@Override
	public MergeRequest createMergeRequest(String repoUrl, String sourceBranchName, String targetBranchName, String assigneeId, String title) {
		try {
			GithubPullRequest pullRequest = this.client.createPullRequest(repoUrl, sourceBranchName, targetBranchName, title);
			return new MergeRequest(pullRequest);
		} catch (FileNotFoundException e) {
			throw new MergeRequestCreationException(e);
		} catch (IOException e) {
			throw new WrappedGithubAPIException(e);
		}
	}
	
	@Nonnull
	@Override
	public Collection<? extends MergeRequest> getMergeRequests(String repoUrl) {
		try {
			// Passes null as the since date, which is the only difference from
			// getMergeRequestsUpdatedSince. The result is a lazy view that converts each pull
			// request when it is read.
			List<GithubPullRequest> pullRequests = this.client.getPullRequests(repoUrl, null);
			return Collections2.transform(pullRequests, MergeRequest.TRANSFORM_FROM_GITHUB);
		} catch (IOException e) {
			throw new WrappedGithubAPIException(e);
		}
	}

	@Nonnull
	@Override
	public Collection<? extends MergeRequest> getMergeRequestsUpdatedSince(String repoUrl, Date since) {
		try {
			List<GithubPullRequest> pullRequests = this.client.getPullRequests(repoUrl, since);
			return Collections2.transform(pullRequests, MergeRequest.TRANSFORM_FROM_GITHUB);
		} catch (IOException e) {
			throw new WrappedGithubAPIException(e);
		}
	}
}
