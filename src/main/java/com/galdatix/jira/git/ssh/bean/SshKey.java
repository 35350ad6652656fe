/*
 * Declares the plain getter and setter bean for a key name, private key text and passphrase; the
 * private key has an unlimited string length.
 */
package com.galdatix.jira.git.ssh.bean;

import net.java.ao.schema.StringLength;

/**
 * The class is used as the bean class (simple accessor/mutator methods) 
 *
 */
public interface SshKey {
    String getKeyName();
    void setKeyName(String value);
    @StringLength(StringLength.UNLIMITED)
    String getPrivateKey();
    void setPrivateKey(String privateKey);  
    String getPassPhrase();
    void setPassPhrase(String passPhrase);
}
