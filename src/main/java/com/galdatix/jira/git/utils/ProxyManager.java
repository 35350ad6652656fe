/*
 * Applies proxy settings from B3ProxyCredentialsUtil in two ways. The no-argument setProxyIfNeeded
 * installs a JVM-wide default Authenticator that answers proxy authentication challenges, and
 * restoreToDefault removes it. The builder overload configures an Apache HttpClient with the http
 * proxy host and credentials and, when a nonProxyHosts system property is set, with
 * system-property routing. Authenticator.setDefault changes global state that every connection in
 * the JVM uses.
 */
package com.galdatix.jira.git.utils;

import com.alnodex.common.apache.B3ProxyCredentialsUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.log4j.Logger;

public class ProxyManager {

  private static Logger log = Logger.getLogger(ProxyManager.class);
  private static final String PROTOCOL_HTTP = "http";
  private static final String PROTOCOL_HTTPS = "https";

  /**
   * Appended to the protocol to form the system property name, giving "http.nonProxyHosts" or
   * "https.nonProxyHosts".
   */
  private static final String NON_PROXY_HOSTS = ".nonProxyHosts";

  /**
   * setAuthInfo -- installs a default Authenticator that answers proxy
   * authentication requests for the given host and port.
   *
   * @param host
   * @param port
   * @param httpOrHttpsProxyLogin
   * @param httpOrHttpsProxyPassword
   */
  private static void setAuthInfo(final String host, final Integer port, final String httpOrHttpsProxyLogin,
      final String httpOrHttpsProxyPassword) {
    // Replaces any default authenticator installed before, from this class or elsewhere.
    Authenticator.setDefault(new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        // Credentials go only to proxy challenges from the matching host, compared ignoring case,
        // and port; the Integer port is unboxed for the comparison.
        if (getRequestorType() == RequestorType.PROXY && getRequestingHost().equalsIgnoreCase(host) &&
            port == getRequestingPort()) {
          return new PasswordAuthentication(httpOrHttpsProxyLogin, httpOrHttpsProxyPassword.toCharArray());
        }
        // Returning null gives no credentials for the challenge.
        return null;
      }
    });
  }

  public void restoreToDefault() {
    // Clears the JVM-wide authenticator, including one installed by other code.
    Authenticator.setDefault(null);
  }


  /**
   * Set proxy information if needed
   */
  public static void setProxyIfNeeded() {
    String httpHost = B3ProxyCredentialsUtil.getHttpProxyHost(PROTOCOL_HTTP);
    Integer httpPort = B3ProxyCredentialsUtil.getHttpProxyPort(PROTOCOL_HTTP);
    String httpsHost = B3ProxyCredentialsUtil.getHttpProxyHost(PROTOCOL_HTTPS);
    Integer httpsPort = B3ProxyCredentialsUtil.getHttpProxyPort(PROTOCOL_HTTPS);

    String httpLogin = B3ProxyCredentialsUtil.getHttpProxyLogin(PROTOCOL_HTTP);
    String httpPassword = B3ProxyCredentialsUtil.getHttpProxyPassword(PROTOCOL_HTTP);

    String httpsLogin =  B3ProxyCredentialsUtil.getHttpProxyLogin(PROTOCOL_HTTPS);
    String httpsPassword =  B3ProxyCredentialsUtil.getHttpProxyPassword(PROTOCOL_HTTPS);

    // A proxy counts as configured only when both host and port are present.
    boolean httpProxySpecified = httpHost != null && httpPort != null;
    boolean httpsProxySpecified = httpsHost != null && httpsPort != null;

    // An authenticator is installed only when host, port, login and password are all present for
    // that protocol.
    if (httpProxySpecified && httpLogin != null && httpPassword != null) {
      setAuthInfo(httpHost, httpPort, httpLogin, httpPassword);
    }
    if (httpsProxySpecified && httpsLogin != null && httpsPassword != null) {
      setAuthInfo(httpsHost, httpsPort, httpsLogin, httpsPassword);
    }
  }

  /**
   * getHttpNonProxyHosts -- get nonProxyHosts.
   *
   * @param httpProtocol -- "http" or "https"
   * @return non proxy hosts for specified protocol from System.property " protocol.nonProxyHosts"
   */
  public static String getHttpNonProxyHosts(String httpProtocol) {
    // Returns null when the property is not set.
    return  System.getProperty(httpProtocol + NON_PROXY_HOSTS);
  }

  /**
   * Set proxy information if needed
   */
  public static void setProxyIfNeeded(HttpClientBuilder httpClientBuilder) {
    String httpNonProxyHosts = getHttpNonProxyHosts(PROTOCOL_HTTP);
    String httpsNonProxyHosts = getHttpNonProxyHosts(PROTOCOL_HTTPS);

    // when nonProxyHosts are set, route through the system properties and the system default route planner
    if (StringUtils.isNotEmpty(httpNonProxyHosts) ||
        StringUtils.isNotEmpty(httpsNonProxyHosts))
    {
      // Makes the builder read standard networking system properties.
      httpClientBuilder.useSystemProperties();

      // With a null argument the planner uses the JVM default ProxySelector, which applies the
      // nonProxyHosts exclusions.
      SystemDefaultRoutePlanner routePlanner = new SystemDefaultRoutePlanner(null);
      httpClientBuilder.setRoutePlanner(routePlanner);
    }

    // Only the http proxy settings are read here; https host and credentials are not used by this
    // overload.
    String httpHost = B3ProxyCredentialsUtil.getHttpProxyHost(PROTOCOL_HTTP);
    Integer httpPort = B3ProxyCredentialsUtil.getHttpProxyPort(PROTOCOL_HTTP);
    String httpLogin = B3ProxyCredentialsUtil.getHttpProxyLogin(PROTOCOL_HTTP);
    String httpPassword = B3ProxyCredentialsUtil.getHttpProxyPassword(PROTOCOL_HTTP);

    boolean httpProxySpecified = httpHost != null && httpPort != null;

    if (httpProxySpecified) {
      HttpHost proxy = new HttpHost(httpHost, httpPort, PROTOCOL_HTTP);
      httpClientBuilder.setProxy(proxy);
    }

    if (httpProxySpecified && httpLogin != null && httpPassword != null) {
      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      // The scope limits these credentials to the proxy's host and port.
      credentialsProvider.setCredentials(new AuthScope(httpHost, httpPort), new UsernamePasswordCredentials(httpLogin, httpPassword));
      httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      // Lets the client answer the proxy's authentication challenge with the credentials provider
      // set above.
      httpClientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
    }

  }
}
