/*
 * Turns the per-protocol proxy system properties into typed values. Each getter builds the
 * property name from the protocol and a suffix, e.g. "https" and ".proxyPort" give
 * "https.proxyPort", and reads it through property, which maps a blank value to null.
 */
package com.alnodex.common.apache;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the JVM's proxy settings for "http" or "https" from the standard system properties
 * (protocol.proxyHost, protocol.proxyPort, protocol.proxyUser, protocol.proxyPassword). Each value
 * is null when its property is unset or blank; a port that is not a number is null too.
 */
public class B3ProxyCredentialsUtil {

    @Nullable
    public static String getHttpProxyHost(String protocol) {
        return property(protocol, ".proxyHost");
    }

    @Nullable
    public static Integer getHttpProxyPort(String protocol) {
        final String port = property(protocol, ".proxyPort");
        if (port == null) {
            return null;
        }
        try {
            // Surrounding spaces are dropped before parsing, so " 8080 " gives 8080; only the
            // number format is checked, so "-1" comes back as -1.
            return Integer.valueOf(port.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Nullable
    public static String getHttpProxyLogin(String protocol) {
        return property(protocol, ".proxyUser");
    }

    @Nullable
    public static String getHttpProxyPassword(String protocol) {
        return property(protocol, ".proxyPassword");
    }

    @Nullable
    private static String property(String protocol, String suffix) {
        final String value = System.getProperty(protocol + suffix);
        return StringUtils.isBlank(value) ? null : value;
    }
}
