/*
 * Immutable view of one webhook: the four fields are final and have no setters, and getUrl is the
 * only derived value.
 */
package com.galdatix.jira.git;

import com.galdatix.jira.git.ao.model.WebHookEntry;

/**
 * A webhook as shown and checked: its type, whether it is on, its secret and the base URL that
 * callers append the secret to. The values are copied from the stored entry when it is built.
 */
public class WebHook {
    private final WebHookEntry.Type type;
    private final boolean enabled;
    private final String secret;
    private final String baseUrl;

    public WebHook(WebHookEntry entry, String baseUrl) {
        // Each value is read from the entry once; a null entry makes the constructor throw a
        // NullPointerException.
        this.type = entry.getType();
        this.enabled = entry.isEnabled();
        this.secret = entry.getSecretKey();
        this.baseUrl = baseUrl;
    }

    public WebHookEntry.Type getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSecret() {
        return secret;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The full address of the hook: the base URL, a "/" and the secret.
     */
    public String getUrl() {
        // A null base URL gives null, not an address made from the secret alone.
        if (baseUrl == null) {
            return null;
        }
        // A slash is added only when one is missing: "base/hooks" and "base/hooks/" with secret
        // "abc" both give "base/hooks/abc".
        return (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + secret;
    }
}
