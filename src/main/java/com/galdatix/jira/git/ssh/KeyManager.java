/*
 * Declares the SSH key operations that the rest of the plugin relies on. Callers can list stored
 * keys and their IDs, add keys either from an SshKey bean or from raw strings, delete keys, and
 * look a key up by ID or by its private-key text. It also reports the default identity names,
 * which come from an IdentityNameProvider. That provider is plugged in afterwards through
 * setIdentityNameProvider, so it must be set before getIdentityNames is called.
 */
package com.galdatix.jira.git.ssh;

import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.exception.WritePermissionException;
import com.galdatix.jira.git.exception.repository.InvalidPrivateKeyException;
import com.galdatix.jira.git.ssh.bean.SshKey;
import com.galdatix.jira.git.ssh.factories.IdentityNameProvider;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface KeyManager {
    
    /**
     *
     * @return collection of the keys in the plugin
     */
    Collection<SshKeyEntry> getSshList();
    
    /**
     *
     * @return sets of all keys IDs in the plugin
     */
    Set<Integer> getSshIdsList();
    
    /**
     * Get list of the default identities names
     * @return list of the identities
     */
    List<String> getIdentityNames();
    
    /**
     * Add SSH key to the plugin
     * @param sshKey - key
     * @return added key DTO class
     */
    SshKeyEntry addSshKey(SshKey sshKey);
    
    /**
     * Creates and add SSH key to the plugin
     * @param keyName - key name
     * @param privateKey - SSH private key
     * @param passPhrase - passphrase
     * @return added key DTO class
     */
    SshKeyEntry addSshKey(String keyName, String privateKey, String passPhrase);
    
    /**
     * Delete SSH key 
     * @param id - key ID
     */
    void deleteSshKey(Integer id);

    /**
     * Set the provider of the default identities names
     * @param identityNameProvider - provider
     */
    void setIdentityNameProvider(IdentityNameProvider identityNameProvider);

    /**
     * Returns the stored key entry with the given ID; the absent-key result depends on the
     * implementing store.
     */
    SshKeyEntry getKey(Integer keyId);
    
    /**
     * Get key by the private key value
     * @param privateKey - value
     * @return the key or null by the given private key
     */
    SshKeyEntry getByPrivateKey(String privateKey);
    
    /**
     * Check if the private key have a passphrase.
     * @param privateKey - value
     * @return true if the private key is encrypted
     */
    public boolean needPassphrase(String privateKey) throws InvalidPrivateKeyException, WritePermissionException;
}
