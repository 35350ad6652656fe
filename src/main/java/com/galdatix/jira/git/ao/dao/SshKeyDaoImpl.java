/*
 * Stores SSH key rows, each holding a name, private key text and passphrase, through
 * ActiveObjects. Lookups go by row id or by exact private key text.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.galdatix.jira.git.ao.model.SshKeyEntry;

import java.util.Arrays;
import java.util.Collection;

import net.java.ao.Query;

public class SshKeyDaoImpl implements SshKeyDao
{
    private final ActiveObjects ao;

    public SshKeyDaoImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public Collection<SshKeyEntry> getSshList()
    {
        // A find with no query returns every key row; the list wraps that array and has a fixed
        // size.
        return Arrays.asList(ao.find(SshKeyEntry.class));
    }

    @Override
    public SshKeyEntry addSshKey(String keyName, String privateKey, String passPhrase)
    {
        // No search for an equal key comes first, so adding the same key twice stores two rows.
        SshKeyEntry key = ao.create(SshKeyEntry.class);
        key.setKeyName(keyName);
        key.setPrivateKey(privateKey);
        key.setPassPhrase(passPhrase);
        key.save();
        return key;
    }

    @Override
    public void deleteSshKey(Integer id)
    {
        SshKeyEntry key = ao.get(SshKeyEntry.class, id);
        ao.delete(key);
    }

    @Override
    public SshKeyEntry getKey(Integer keyId)
    {
        SshKeyEntry key = ao.get(SshKeyEntry.class, keyId);
        return key;
    }

    @Override
    public SshKeyEntry getByPrivateKey(String privateKey)
    {
        // Matching needs the whole private key text to be equal. With duplicates the first row
        // found is returned, and with no match the method returns null.
        Query query = Query.select().where("PRIVATE_KEY = ?", privateKey);

        SshKeyEntry[] keys = ao.find(SshKeyEntry.class, query);
        if(keys.length > 0)
        {
            return keys[0];
        }

        return null;
    }
}
