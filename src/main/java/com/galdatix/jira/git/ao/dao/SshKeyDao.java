/*
 * Contract for storing named SSH private keys with passphrases and finding them by id or by key
 * text.
 */
package com.galdatix.jira.git.ao.dao;

import com.galdatix.jira.git.ao.model.SshKeyEntry;

import java.util.Collection;

public interface SshKeyDao
{
    public Collection<SshKeyEntry> getSshList();

    public SshKeyEntry addSshKey(String keyName, String privateKey, String passPhrase);

    public void deleteSshKey(Integer id);

    public SshKeyEntry getKey(Integer keyId);

    public SshKeyEntry getByPrivateKey(String privateKey);
}
