/*
 * Caches authenticated GitLab clients keyed by everything that affects a connection. get looks up
 * a key built from the host, the user, a digest of the secret and the three settings. On a miss,
 * connect logs in and checks the credentials with a user request, and only then is the client
 * stored. The map is kept in access order, so each hit refreshes a client and an insert beyond the
 * size removes the least recently used one. All access goes through synchronized methods that
 * share the one map.
 */
package com.alnodex.common.integration;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.gitlab.api.GitlabAPI;
import org.gitlab.api.GitlabAPIException;
import org.gitlab.api.GitlabWrongCredentialsException;
import org.gitlab.api.TokenType;
import org.gitlab.api.models.GitlabSession;

/**
 * Connected GitLab clients, one per server, user, secret and connection settings, so that
 * repositories of one integration share a client instead of logging in again each time. At most
 * maxPoolSize clients are kept; the one used longest ago is dropped first.
 */
public class GitLabApiPool {

    private static final Logger log = Logger.getLogger(GitLabApiPool.class);

    private final int maxPoolSize;

    /**
     * Access-ordered: each get moves its key to the end, so the eldest entry is the least recently
     * used.
     */
    private final Map<String, GitlabAPI> pool;

    public GitLabApiPool(final int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
        // The true flag selects access order; 16 and 0.75 are the usual initial capacity and load
        // factor.
        this.pool = new LinkedHashMap<String, GitlabAPI>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, GitlabAPI> eldest) {
                // Checked after each put; e.g. with maxPoolSize 2, putting A and B, reading A,
                // then putting C drops B. A size of 0 or less keeps nothing, so every get connects
                // again.
                return size() > GitLabApiPool.this.maxPoolSize;
            }
        };
    }

    /**
     * A client for the server, connected and checked on first use. The password is used as a
     * personal access token; when loginPasswdAuthRefused is false and a user name is given, a
     * login with user name and password is tried first (older servers), falling back to the
     * token. A failed check (wrong credentials, unknown server, SSL failure) throws and leaves
     * nothing in the pool.
     */
    @Nonnull
    public synchronized GitlabAPI get(@Nonnull String hostUrl, @Nullable String username, @Nullable String password,
                                      int timeoutMillis, boolean disableSslVerification,
                                      boolean loginPasswdAuthRefused) throws IOException {
        final String key = key(hostUrl, username, password, timeoutMillis, disableSslVerification, loginPasswdAuthRefused);
        // A hit also counts as a use and moves the client to the youngest place.
        GitlabAPI api = pool.get(key);
        if (api == null) {
            // Connecting happens under the pool's lock, so other callers wait for the network
            // check; a thrown exception skips the put.
            api = connect(hostUrl, username, password, timeoutMillis, disableSslVerification, loginPasswdAuthRefused);
            pool.put(key, api);
        }
        return api;
    }

    public synchronized void clear() {
        pool.clear();
    }

    public synchronized int size() {
        return pool.size();
    }

    private static GitlabAPI connect(String hostUrl, String username, String password, int timeoutMillis,
                                     boolean disableSslVerification, boolean loginPasswdAuthRefused) throws IOException {
        // A trailing slash is removed so a host URL with and without it reaches the same API root
        // and the same key.
        final String url = StringUtils.removeEnd(hostUrl, "/");
        String token = password;
        if (!loginPasswdAuthRefused && StringUtils.isNotBlank(username)) {
            try {
                // A tokenless client posts the user name and password to the session endpoint; a
                // returned private token then replaces the password.
                final GitlabSession session = configure(GitlabAPI.connect(url, null), timeoutMillis, disableSslVerification)
                    .dispatch().with("login", username).with("password", password)
                    .to(GitlabSession.URL, GitlabSession.class);
                if (session != null && StringUtils.isNotBlank(session.getPrivateToken())) {
                    token = session.getPrivateToken();
                }
            } catch (GitlabAPIException | java.io.FileNotFoundException e) {
                // Either failure keeps the password as the token; other IO errors propagate and
                // abort the connect.
                log.debug("GitLab login with user name and password refused by " + url + ", using the password as a token");
            }
        }
        // The final client always authenticates with a private token, taken either from the
        // session or from the password itself.
        final GitlabAPI api = configure(GitlabAPI.connect(url, token, TokenType.PRIVATE_TOKEN), timeoutMillis, disableSslVerification);
        // Checks server, credentials and certificate now, so that the caller sees the failure.
        try {
            api.getUser();
        } catch (GitlabAPIException e) {
            // An HTTP 401 becomes GitlabWrongCredentialsException so callers can tell bad
            // credentials from other server errors; all other codes are rethrown unchanged.
            if (e.getResponseCode() == 401) {
                throw new GitlabWrongCredentialsException(e.getMessage());
            }
            throw e;
        }
        return api;
    }

    private static GitlabAPI configure(GitlabAPI api, int timeoutMillis, boolean disableSslVerification) {
        api.ignoreCertificateErrors(disableSslVerification);
        // One timeout value is used for connecting, for the request and for reading the response.
        api.setConnectionTimeout(timeoutMillis);
        api.setRequestTimeout(timeoutMillis);
        api.setResponseReadTimeout(timeoutMillis);
        return api;
    }

    /**
     * Fields are joined with newlines so neighbouring values cannot run together. A null and an
     * empty user name, or password, give the same key, and any change of timeout or flag gets a
     * separate client.
     */
    private static String key(String hostUrl, String username, String password, int timeoutMillis,
                              boolean disableSslVerification, boolean loginPasswdAuthRefused) {
        // The secret is kept only as a digest in the key.
        return StringUtils.removeEnd(hostUrl, "/") + '\n' + Objects.toString(username, "") + '\n'
            + DigestUtils.sha256Hex(Objects.toString(password, "")) + '\n' + timeoutMillis + '\n'
            + disableSslVerification + '\n' + loginPasswdAuthRefused;
    }
}
