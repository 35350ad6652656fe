/*
 * Opens JGit's HTTP connections through the proxy that the JVM's default ProxySelector picks for
 * each URL. create(URL) asks selectProxy for that proxy and hands it to the inherited create(URL,
 * Proxy), so every connection gets an explicit proxy. That proxy is Proxy.NO_PROXY, a direct
 * connection, when there is no selector, the selector gives no answer, or the URL can't be given
 * to the selector.
 */
package com.alnodex.common.apache;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.JDKHttpConnectionFactory;

/**
 * The HTTP transport of JGit's remotes: JGit's own java.net connections, which keep per-session
 * SSL handling (http.sslVerify false in a repository's config lets a self-signed certificate
 * through). A connection created without a proxy uses the one the JVM's ProxySelector chooses for
 * its URL, so the proxy system properties that ProxyManager reads apply to clones and fetches too;
 * proxy credentials come from the Authenticator that ProxyManager installs.
 */
public class B3HttpClientConnectionFactory extends JDKHttpConnectionFactory {

    private static final Logger log = Logger.getLogger(B3HttpClientConnectionFactory.class);

    @Override
    public HttpConnection create(URL url) throws IOException {
        return create(url, selectProxy(url));
    }

    /**
     * Takes the first of the selector's answers, because one connection can use only one proxy;
     * e.g. the list [HTTP proxy, DIRECT] gives the HTTP proxy.
     */
    private static Proxy selectProxy(URL url) {
        final ProxySelector selector = ProxySelector.getDefault();
        if (selector == null) {
            return Proxy.NO_PROXY;
        }
        try {
            final List<Proxy> proxies = selector.select(url.toURI());
            return proxies == null || proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
        } catch (URISyntaxException | IllegalArgumentException e) {
            log.debug("No proxy for " + url + ": " + e.getMessage());
            return Proxy.NO_PROXY;
        }
    }
}
