/*
 * Manages one webhook per WebHookEntry.Type, stored through WebHookDao, and builds each hook's URL
 * from Jira's full base URL plus a path read from the webhooks.properties classpath resource.
 * installWebHooksIfNeed runs under a cluster-wide lock and creates any missing hook with a new
 * random secret.
 */
package com.galdatix.jira.git;

import com.atlassian.beehive.ClusterLock;
import com.galdatix.jira.git.ao.dao.WebHookDao;
import com.galdatix.jira.git.ao.model.WebHookEntry;
import com.galdatix.jira.git.cluster.ClusterLockManager;
import com.galdatix.jira.git.utils.UrlManager;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.RandomStringUtils;

public class WebHooksManager {
    private final WebHookDao dao;
    private final UrlManager urlManager;
    private final ClusterLock lock;
    private Map<WebHookEntry.Type, String> urls;

    public WebHooksManager(final WebHookDao dao, UrlManager urlManager, ClusterLockManager lockManager) {
        this.dao = dao;
        this.urlManager = urlManager;
        // The lock name comes from the class name, so every instance and node asks for the same
        // cluster lock.
        lock = lockManager.getLock(WebHooksManager.class.getName() + ".lock");
    }

    public WebHook getWebHook(WebHookEntry.Type type) {
        WebHookEntry entry = dao.getWebHook(type);
        if (null == entry)
            return null;
        return new WebHook(entry, getBaseUrl(entry.getType()));
    }

    public WebHook enableWebHook(WebHookEntry.Type type, String secretKey) {
        WebHookEntry hook = dao.enableWebHook(type, secretKey);
        return new WebHook(hook, getBaseUrl(hook.getType()));
    }

    public void disableWebHook(WebHookEntry.Type type) {
        dao.disableWebHook(type);
    }

    public String getBaseUrl(WebHookEntry.Type type) {
        String jiraFullUrl = urlManager.getJiraFullUrl();
        // A trailing slash is added when missing, so the configured path joins the base with
        // exactly one separator.
        if (!jiraFullUrl.endsWith("/"))
            jiraFullUrl += "/";
        return jiraFullUrl + getUrls().get(type);
    }

    public void installWebHooksIfNeed() {
        lock.lock();
        try {
            // Only types with no stored hook are enabled; existing hooks keep their current
            // secret.
            for (WebHookEntry.Type type : WebHookEntry.Type.values()) {
                WebHook webHook = getWebHook(type);
                if (null == webHook) {
                    // Generates 32 characters limited to letters and digits, drawn from
                    // SecureRandom.
                    String secret = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
                    enableWebHook(type, secret);
                }
            }
        } finally {
            // The unlock sits in finally, so the cluster lock is released even when a DAO call
            // throws.
            lock.unlock();
        }
    }

    /**
     * The map is built on the first call and reused afterwards; there is no synchronization around
     * this lazy fill.
     */
    private Map<WebHookEntry.Type, String> getUrls() {
        if (null != urls)
            return urls;
        urls = new EnumMap<WebHookEntry.Type, String>(WebHookEntry.Type.class);
        Properties properties = new Properties();
        try {
            properties.load(this.getClass().getResourceAsStream("/webhooks.properties"));
        } catch (IOException ex) {
            return Collections.emptyMap();
        }
        for (WebHookEntry.Type type : WebHookEntry.Type.values()) {
            // Property keys are the enum names in lower case with underscores turned into hyphens,
            // e.g. a constant ABC_DEF is read from key abc-def; a missing key leaves null as that
            // type's path.
            urls.put(type, properties.getProperty(type.name().toLowerCase().replaceAll("_", "-")));
        }
        return urls;
    }
}
