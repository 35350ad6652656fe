/*
 * Checks, for a setup wizard, whether a git remote given as a URL plus optional credentials can be
 * reached and used. Callers fill the fields through the chained setters, then call validateOrigin
 * to classify the URL, probe the host, follow redirects and fill a CheckConnectionResult with what
 * the wizard still needs, or call validate to actually authenticate over SSH or HTTP. Both entry
 * points start from newURIish, which parses url and may overwrite httpUser, httpPassword and url,
 * so parsing changes instance state. validateHost stores redirectUrl as a side effect, and
 * validateOrigin then uses it in place of the original address.
 */
package com.galdatix.jira.git.wizard;

import com.alnodex.common.util.SslFixer;
import com.google.common.annotations.VisibleForTesting;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.HttpConnectionException;
import com.galdatix.jira.git.exception.SshConnectionException;
import com.galdatix.jira.git.exception.SslHandshakeException;
import com.galdatix.jira.git.exception.repository.InvalidHostException;
import com.galdatix.jira.git.exception.repository.InvalidOriginException;
import com.galdatix.jira.git.exception.repository.InvalidPrivateKeyException;
import com.galdatix.jira.git.rest.wizard.CheckConnectionResult;
import com.galdatix.jira.git.utils.SpyCredentialsProvider;
import com.galdatix.jira.git.utils.URIType;
import com.galdatix.jira.git.utils.ValidationUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.errors.NotSupportedException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.Connection;
import org.eclipse.jgit.transport.FetchConnection;
import org.eclipse.jgit.transport.RemoteSession;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.HttpSupport;

public class WizardConnectionValidator
{
    /**
     * Relative git directory handed to RepositoryBuilder only so JGit has a Repository to open
     * transports against; as a relative File it resolves against the process working directory.
     */
    public static final String TEMP_FOLDER_WHICH_WILL_NOT_BE_CREATED = "tmp";
    private static final Logger log = Logger.getLogger(WizardConnectionValidator.class);
    private static final int DEFAULT_SSH_PORT = 22;

    private String url;
    private String urish;
    /**
     * Set by validateHost to the Location header of the last 301 response seen; nothing in this
     * class clears it, so it survives until setRedirectUrl is called.
     */
    private String redirectUrl;
    private String httpUser;
    private String httpPassword;
    private String privateKey;
    private String passphrase;
    /**
     * Seconds; multiplied by 1000 for the socket, connection and session timeouts, but passed
     * unscaled to SshTransport.setTimeout. The default 60 becomes 60000 ms.
     */
    private int gitOperationsTimeoutSeconds = 60;
    /**
     * When true, HTTP checks write http.sslVerify false into the throwaway repository config, and
     * validateHost switches certificate checking off on its HTTPS connection.
     */
    private boolean disableSslVerification;

    public WizardConnectionValidator setGitOperationsTimeoutSeconds(int gitOperationsTimeoutSeconds)
    {
        this.gitOperationsTimeoutSeconds = gitOperationsTimeoutSeconds;
        return this;
    }

    public WizardConnectionValidator setUrl(String url)
    {
        this.url = url;
        return this;
    }

    public WizardConnectionValidator setPrivateKey(String privateKey)
    {
        this.privateKey = privateKey;
        return this;
    }

    public WizardConnectionValidator setHttpUser(String httpUser)
    {
        this.httpUser = httpUser;
        return this;
    }

    public WizardConnectionValidator setHttpPassword(String httpPassword)
    {
        this.httpPassword = httpPassword;
        return this;
    }

    public WizardConnectionValidator setPassphrase(String passphrase)
    {
        this.passphrase = passphrase;
        return this;
    }

    public WizardConnectionValidator setDisableSslVerification(boolean disableSslVerification)
    {
        this.disableSslVerification = disableSslVerification;
        return this;
    }

    public String getHttpUser()
    {
        return httpUser;
    }

    public String getHttpPassword()
    {
        return httpPassword;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Authenticates for real. SSH with an uploaded key goes through JSch; SSH without one relies
     * on JGit's default SSH setup and throws InvalidPrivateKeyException if that cannot fetch. HTTP
     * lists refs with the stored credentials. Every other type falls to the empty default branch
     * and passes without any check.
     */
    public void validate() throws GitPluginException
    {
        URIish uriish = newURIish();
        URIType uriType = URIType.parseUri(uriish);
        switch (uriType)
        {
            case SSH:
                if (StringUtils.isNotEmpty(privateKey))
                {
                    checkSshConnection(uriish);
                } else
                {
                    if (isSSHKeyConfigInvalid(uriish))
                    {
                        throw new InvalidPrivateKeyException();
                    }
                }
                break;
            case HTTP:
                if (StringUtils.isEmpty(httpUser) && StringUtils.isNotEmpty(uriish.getUser()))
                {
                    httpUser = uriish.getUser();
                    uriish = uriish.setUser(null);
                    url = uriish.toString();
                }
                if (StringUtils.isEmpty(httpPassword) && StringUtils.isNotEmpty(uriish.getPass()))
                {
                    httpPassword = uriish.getPass();
                    uriish = uriish.setPass(null);
                    url = uriish.toString();
                }

                checkHttpConnection(uriish);
                break;
            default:
        }
    }

    /**
     * The host probe runs first because it can set redirectUrl and reveal a certificate problem. A
     * handshake failure does not abort; it only marks the response as needing disabled
     * verification. Any other probe failure becomes InvalidHostException. Success is set only
     * after every later check has returned.
     */
    public void validateOrigin(CheckConnectionResult response) throws GitPluginException
    {
        URIish uriish = newURIish();
        final URIType uriType = URIType.parseUri(uriish);
        if (uriType == URIType.UNKNOWN)
        {
            throw new InvalidOriginException(url);
        }

        try
        {
            validateHost(uriish);
        }
        catch (SSLHandshakeException|SslHandshakeException ex)
        {
            response.setNeedDisabledSslVerification(true);
        }
        catch (Exception ex)
        {
            throw new InvalidHostException(url, ex);
        }

        // From here on uriish points at the redirect target, so the credential probe hits the
        // final location, while uriType is still the one parsed from the original url.
        if (StringUtils.isNotEmpty(redirectUrl))
        {
            try
            {
                uriish = new URIish(redirectUrl);
                response.setRedirect(redirectUrl);
            }
            catch (URISyntaxException ex)
            {
                throw new InvalidOriginException(redirectUrl, ex);
            }
        }

        response.setType(uriType.toString());
        if (uriType == URIType.HTTP)
        {
            try
            {
                response.setNeedCredentials(isHttpAuthenticationRequired(uriish));
            }
            catch (HttpConnectionException ex)
            {
                // After a handshake failure the HTTP probe is expected to fail too, so the error
                // is logged and swallowed and the wizard can ask the user to disable verification;
                // otherwise it propagates.
                log.error(ex);
                if (!response.isNeedDisabledSslVerification())
                    throw ex;
            }
        }

        if (uriType == URIType.SSH)
        {
            // Only a flag is reported here, while validate turns the same result into
            // InvalidPrivateKeyException.
            response.setSshKeyNotConfigured(isSSHKeyConfigInvalid(uriish));
        }
        if(uriType == URIType.LOCAL)
        {
            // Local paths are checked from the url string rather than the parsed URIish.
            ValidationUtil.RootValidationUtil.validateLocalRoot(url);
        }
        response.setSuccess(true);
    }

    public String getRedirectUrl()
    {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl)
    {
        this.redirectUrl = redirectUrl;
    }

    /**
     * Parses url and copies any user or password embedded in it into the credential fields, but
     * only when those are empty, so explicitly set values win. An unparsable url becomes
     * InvalidOriginException.
     */
    private URIish newURIish()
    {
        URIish uriish;
        try
        {
            uriish = new URIish(url);
        } catch (URISyntaxException ex)
        {
            throw new InvalidOriginException(url, ex);
        }
        if (StringUtils.isEmpty(httpUser) && StringUtils.isNotEmpty(uriish.getUser()) )
        {
            httpUser = uriish.getUser();
        }
        if (StringUtils.isEmpty(httpPassword) && StringUtils.isNotEmpty(uriish.getPass()) )
        {
            httpPassword = uriish.getPass();
        }
        // detect domain separator in user
        if (uriish.getUser() != null && (uriish.getUser().contains("\\") || uriish.getUser().contains("%5C") || uriish.getUser().contains("%5c")))
        {
            // A user written with a domain separator, as a backslash or its percent form %5C or
            // %5c, is removed from the URL after being copied into httpUser, so it only travels as
            // a credential.
            uriish = uriish.setUser(null);
            url = uriish.toString();
        }
        return uriish;
    }

    /**
     * Success means the session authenticates and a shell channel opens; any JSchException becomes
     * SshConnectionException. The finally block disconnects the channel before the session and
     * tolerates either being null when an earlier step failed.
     */
    private void checkSshConnection(URIish urish) throws GitPluginException
    {
        Properties config = new Properties();
        JSch shell = new JSch();

        Session session = null;
        Channel channel = null;

        try
        {
            if (StringUtils.isEmpty(privateKey))
            {
                throw new InvalidPrivateKeyException();
            }

            // A null passphrase, used when none was given, lets JSch load the key as unencrypted.
            byte[] passphraseBytes = null;
            if (StringUtils.isNotEmpty(passphrase))
            {
                passphraseBytes = passphrase.getBytes();
            }

            int port = urish.getPort() == -1 ? DEFAULT_SSH_PORT : urish.getPort();

            shell.addIdentity("uploaded-key", privateKey.getBytes(), (byte[]) null, passphraseBytes);
            session = shell.getSession(urish.getUser(), urish.getHost(), port);

            // Host keys are not checked against a known-hosts list, so a host never seen before
            // does not fail the check; password is listed after publickey as a fallback method.
            config.put("StrictHostKeyChecking", "no");
            config.put("PreferredAuthentications", "publickey,password");
            session.setConfig(config);

            session.connect();
            channel = session.openChannel("shell");
            channel.connect();
        } catch (JSchException jse)
        {
            throw new SshConnectionException(jse);
        } finally
        {
            if (channel != null) channel.disconnect();
            if (session != null) session.disconnect();
        }
    }

    /**
     * Opening a fetch connection and listing refs proves the URL answers and accepts the
     * credentials. Credentials are attached only when at least one is non-empty, so anonymous
     * remotes are tried without them. NotSupportedException, meaning no transport for the scheme,
     * maps to InvalidOriginException; TransportException is caught before its superclass
     * IOException.
     */
    private void checkHttpConnection(URIish uriish) throws GitPluginException
    {
        try
        {
            try (Repository rep = new RepositoryBuilder().setGitDir(new File(TEMP_FOLDER_WHICH_WILL_NOT_BE_CREATED)).build())
            {
                if (disableSslVerification)
                {
                    StoredConfig config = rep.getConfig();
                    // Written before Transport.open so the transport built from this repository
                    // sees the setting.
                    config.setBoolean("http", null, "sslVerify", false);
                    config.save();
                }

                try (Transport transport = Transport.open(rep, uriish);)
                {
                    if (StringUtils.isNotEmpty(httpUser) || StringUtils.isNotEmpty(httpPassword))
                    {
                        transport.setCredentialsProvider(new UsernamePasswordCredentialsProvider(httpUser, httpPassword));
                    }

                    try (Connection connection = transport.openFetch();)
                    {
                        connection.getRefs();
                    }
                }
            }
        } catch (NotSupportedException nse)
        {
            throw new InvalidOriginException(url, nse);
        } catch (TransportException te)
        {
            throw new HttpConnectionException(te);
        } catch (IOException ex)
        {
            throw new HttpConnectionException(ex);
        }
    }

    /**
     * Distinguishes a server that wants credentials from one that cannot be reached, using the
     * provider's isInvoked flag. Refs listed gives false; a TransportException after the provider
     * was asked for credentials gives true, because the supplied values, possibly empty, were
     * rejected; a TransportException without that request becomes HttpConnectionException; any
     * other IOException gives false.
     */
    @VisibleForTesting()
    boolean isHttpAuthenticationRequired(URIish uriish) throws GitPluginException
    {
        SpyCredentialsProvider credentialsProvider = new SpyCredentialsProvider(httpUser, httpPassword);
        try (Repository rep = new RepositoryBuilder().setGitDir(new File(TEMP_FOLDER_WHICH_WILL_NOT_BE_CREATED)).build();)
        {
            if (disableSslVerification)
            {
                StoredConfig config = rep.getConfig();
                config.setBoolean("http", null, "sslVerify", false);
                config.save();
            }

            try (Transport transport = Transport.open(rep, uriish);)
            {
                transport.setCredentialsProvider(credentialsProvider);
                try (Connection connection = transport.openFetch();)
                {
                    connection.getRefs();
                    return false;
                }
            }
        } catch (TransportException te)
        {
            if (credentialsProvider.isInvoked())
            {
                return true;
            } else
            {
                throw new HttpConnectionException(te);
            }
        } catch (NotSupportedException nse)
        {
            throw new InvalidOriginException(uriish.toString(), nse);
        } catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Returns true when JGit's default SSH setup cannot reach the repository. It first opens and
     * closes a bare session with no credentials provider and a millisecond timeout, then opens a
     * real SSH fetch connection with the same factory. Only TransportException and
     * NotSupportedException are mapped to true. The cast assumes an SSH URI, which both callers
     * check before calling.
     */
    private boolean isSSHKeyConfigInvalid(URIish uriish)
    {
        int timeout = this.gitOperationsTimeoutSeconds * 1000;
        FS fs = FS.DETECTED;
        SshSessionFactory sshSessionFactory = SshSessionFactory.getInstance();
        try
        {
            RemoteSession rs = sshSessionFactory.getSession(uriish, null, fs, timeout);
            rs.disconnect();

            // try git really
            log.trace("Trying git repository interaction: " + uriish.toString());
            try (SshTransport sshTn = ((SshTransport) Transport.open(uriish));)
            {
                sshTn.setSshSessionFactory(sshSessionFactory);
                sshTn.setTimeout(this.gitOperationsTimeoutSeconds);

                FetchConnection connection = sshTn.openFetch();
                connection.close();
            }
        } catch (TransportException ex)
        {
            return true;
        } catch (NotSupportedException notSupported)
        {
            return true;
        }

        return false;
    }

    /**
     * For HTTP URLs it issues GET-style requests starting from url, not uriish, following only 301
     * responses and at most five hops; other non-200 codes are just logged at debug level and end
     * the loop. Example: url answers 301 to location A, A answers 200; redirectUrl becomes A and
     * the loop stops on the second pass. Other types get a plain TCP connect to the guessed port,
     * skipped when no port can be guessed.
     */
    @VisibleForTesting()
    void validateHost(URIish uriish) throws IOException, URISyntaxException, InvalidOriginException
    {
        int REDIRECTION_ATTEMPTS = 5; 
        URIType uriType = URIType.parseUri(uriish);
        if (uriType == URIType.HTTP)
        {
            
            ProxySelector proxySelector = ProxySelector.getDefault();
            String location = url;
            for (int count = 0; null != location && count < REDIRECTION_ATTEMPTS; count++)
            {
                URL sdkUrl = new URL(location);
                // Picks the proxy from the default ProxySelector the same way JGit's HTTP
                // transport does, so the probe takes the same network route as the later git
                // operations.
                final Proxy proxy = HttpSupport.proxyFor(proxySelector, sdkUrl);
                HttpURLConnection conn =  (HttpURLConnection) sdkUrl.openConnection(proxy);
                if (disableSslVerification && conn instanceof HttpsURLConnection) {
                    SslFixer.ignoreCertificateErrors((HttpsURLConnection)conn);
                }
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.setRequestProperty("Pragma", "no-cache");
                int effTimeOut = gitOperationsTimeoutSeconds * 1000;
                conn.setConnectTimeout(effTimeOut);
                conn.setReadTimeout(effTimeOut);
                // This call performs the request; connect, read and handshake failures surface
                // here as IOException subclasses for validateOrigin to classify.
                int status = conn.getResponseCode();
                if (status != 200)
                {
                    String msg = String.format("Connection to %s failed with %s response code", location, status);
                    log.debug(msg);
                }
                location = (status == 301) ? conn.getHeaderField("Location") : null;
                if (null != location)
                {
                    redirectUrl = location;
                    log.error("Redirect #" + count + " to " + redirectUrl);
                }
            }
        }
        else
        {
            Integer port = simpleGuessPort(uriish);
            if(port != null)
            {
                Socket clientSocket = null;
                try
                {
                    final InetSocketAddress inetSocketAddress = new InetSocketAddress(uriish.getHost(), port);
                    clientSocket = new Socket();
                    // The socket is closed right after a successful connect; only reachability of
                    // the port is tested.
                    clientSocket.connect(inetSocketAddress, gitOperationsTimeoutSeconds * 1000);
                }
                finally
                {
                    if (clientSocket != null)
                        clientSocket.close();
                }
            }
        }
        
        
    }

    /**
     * An explicit port in the URI always wins. Otherwise SSH gives 22, HTTP gives 443 for the
     * https scheme and 80 for anything else, GIT gives 9418, and every other type returns null so
     * no socket probe is made.
     */
    private Integer simpleGuessPort(URIish uriish)
    {
        final URIType uriType = URIType.parseUri(uriish);

        // port could be configured in URI
        if (uriish.getPort() != -1)
            return uriish.getPort();

        // try guess port based on URI type
        switch(uriType)
        {
            case SSH: return DEFAULT_SSH_PORT;
            case HTTP: return "https".equals(uriish.getScheme()) ? 443 : 80;
            case GIT: return 9418;
            default: return null;
        }
    }

}
