/*
 * Active Objects entity keyed by the webhook Type enum, so each type has at most one row, holding
 * an enabled flag and a secret key.
 */
package com.galdatix.jira.git.ao.model;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.PrimaryKey;

@Preload
public interface WebHookEntry extends RawEntity<WebHookEntry.Type> {

    public static enum Type {
        REINDEX
    }

    @PrimaryKey
    WebHookEntry.Type getType();
    void setType(WebHookEntry.Type type);

    boolean isEnabled();
    void setEnabled(boolean enabled);

    String getSecretKey();
    void setSecretKey(String secretKey);
}
