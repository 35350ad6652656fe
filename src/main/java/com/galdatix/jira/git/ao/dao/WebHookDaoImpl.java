/*
 * Keeps one webhook row per type, holding an enabled flag and a secret key. getWebHook filters on
 * the TYPE column, while enable and disable load the row with the type as its key. Enabling
 * creates the row when it is missing; disabling only clears the flag.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.galdatix.jira.git.ao.model.WebHookEntry;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class WebHookDaoImpl implements WebHookDao {

    private final ActiveObjects ao;

    public WebHookDaoImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public WebHookEntry getWebHook(WebHookEntry.Type type)
    {
        // If more than one row matches, the first is returned; none gives null.
        Query query = Query.select().where("TYPE = ?", type);
        WebHookEntry[] result = ao.find(WebHookEntry.class, query);

        return result.length > 0 ? result[0] : null;
    }

    @Override
    public WebHookEntry enableWebHook(WebHookEntry.Type type, String secretKey)
    {
        // The type is passed to ao.get as the key value, and when nothing is found a row is
        // created with TYPE set to it.
        WebHookEntry hook = ao.get(WebHookEntry.class, type);

        if(null == hook)
        {
            hook = ao.create(WebHookEntry.class, new DBParam("TYPE", type));
        }
        hook.setEnabled(true);
        // The secret is overwritten on every enable, including for a hook that was already
        // enabled.
        hook.setSecretKey(secretKey);
        hook.save();

        return hook;
    }

    @Override
    public void disableWebHook(WebHookEntry.Type type)
    {
        WebHookEntry hook = ao.get(WebHookEntry.class, type);
        if(null == hook)
        {
            // A type with no row has nothing to disable, so nothing is created; an existing row
            // keeps its secret key.
            return;
        }
        hook.setEnabled(false);

        hook.save();
    }
}
