/*
 * Classifies a Git remote URI by the JGit transport that would handle it. The first registered
 * TransportProtocol whose canHandle accepts the URIish is taken, its enclosing class name is
 * found, and that name is matched against each constant's stored class name. The result is UNKNOWN
 * when no protocol accepts the URI or no constant matches.
 */
package com.galdatix.jira.git.utils;

import java.net.URISyntaxException;

import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.TransportProtocol;
import org.eclipse.jgit.transport.URIish;

public enum URIType {
    SSH("org.eclipse.jgit.transport.TransportGitSsh"),
    HTTP("org.eclipse.jgit.transport.TransportHttp"),
    LOCAL("org.eclipse.jgit.transport.TransportBundleFile"),
    GIT("org.eclipse.jgit.transport.TransportGitAnon"),
    /**
     * UNKNOWN keeps a null class name, so the matching loop never selects it.
     */
    UNKNOWN;

    private String clazz;

    URIType() {
    }

    URIType(String clazz) {
        this.clazz = clazz;
    }

    public static URIType parseUri(String uri) throws URISyntaxException {
        // Throws URISyntaxException when the text cannot be parsed as a URIish.
        URIish uriish = new URIish(uri);
        return parseUri(uriish);
    }

    public static URIType parseUri(URIish uriish) {
        String protocolClass = getProtocolClass(uriish);
        for (URIType uritype : values()) {
            if (uritype.clazz != null && uritype.clazz.equals(protocolClass)) {
                return uritype;
            }
        }
        return UNKNOWN;
    }

    private static String getProtocolClass(URIish uriish) {
        TransportProtocol protocol = canHandle(uriish);
        if (protocol == null) return null;
        // Protocol objects are nested classes, so the enclosing class name, for example of
        // TransportHttp, is what the constants store.
        return protocol.getClass().getEnclosingClass().getCanonicalName();
    }

    private static TransportProtocol canHandle(URIish uriish) {
        for (TransportProtocol ref : Transport.getTransportProtocols()) {
            // Null repository and remote name make the check depend on the URI alone; the first
            // protocol in registration order that accepts wins.
            if (ref.canHandle(uriish, null, null)) {
                return ref;
            }
        }
        return null;
    }
}
