/*
 * Contract for reading, enabling with a secret, and disabling the single webhook kept for each
 * type.
 */
package com.galdatix.jira.git.ao.dao;

import com.galdatix.jira.git.ao.model.WebHookEntry;

public interface WebHookDao {

    public WebHookEntry getWebHook(WebHookEntry.Type type);

    public WebHookEntry enableWebHook(WebHookEntry.Type type, String secretKey);

    public void disableWebHook(WebHookEntry.Type type);
}
