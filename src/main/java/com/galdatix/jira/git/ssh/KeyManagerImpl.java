/*
 * Implements KeyManager by passing storage calls straight through to SshKeyDao. The identity-name
 * lookup is handed to an IdentityNameProvider that is set after construction. needPassphrase is
 * the only method with its own logic. It writes the key text to a temporary file, asks JSch to
 * parse it, and reports whether the parsed key is encrypted. The file is deleted whether parsing
 * succeeds or fails.
 */
package com.galdatix.jira.git.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.galdatix.jira.git.ao.dao.SshKeyDao;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.exception.WritePermissionException;
import com.galdatix.jira.git.exception.repository.InvalidPrivateKeyException;
import com.galdatix.jira.git.ssh.bean.SshKey;
import com.galdatix.jira.git.ssh.factories.IdentityNameProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The class for managing SSH keys on UI and backend side.
 * 
 */
public class KeyManagerImpl implements KeyManager {

    private SshKeyDao dao;
    /**
     * Not set by the constructor; getIdentityNames dereferences it, so setIdentityNameProvider
     * must run first.
     */
    private IdentityNameProvider identityNameProvider;

    public KeyManagerImpl(SshKeyDao dao) {
        this.dao = dao;
    }

    public void setIdentityNameProvider(IdentityNameProvider identityNameProvider) {
        this.identityNameProvider = identityNameProvider;
    }

    public List<String> getIdentityNames() {
        return identityNameProvider.getIdentityNames();
    }

    public Collection<SshKeyEntry> getSshList() {
        return dao.getSshList();
    }
    
    /**
     * Builds the set from a fresh getSshList call each time; the set holds one entry per distinct
     * ID.
     */
    public Set<Integer> getSshIdsList() {
        Collection<SshKeyEntry> allKeys = getSshList();
        Set<Integer> res = new HashSet<Integer>();
        for (SshKeyEntry key : allKeys) {
            res.add(key.getID());
        }
        return res;
    }
    
    public SshKeyEntry addSshKey(SshKey entry) {
        return addSshKey(entry.getKeyName(), entry.getPrivateKey(), entry.getPassPhrase());
    }

    public SshKeyEntry addSshKey(String keyName, String privateKey, String passPhrase) {
        return dao.addSshKey(keyName, privateKey, passPhrase);
    }

    public void deleteSshKey(Integer id) {
        dao.deleteSshKey(id);
    }

    public SshKeyEntry getKey(Integer keyId) {
        return dao.getKey(keyId);
    }

    public SshKeyEntry getByPrivateKey(String privateKey) {
        return dao.getByPrivateKey(privateKey);
    }

    @Override
    public boolean needPassphrase(String privateKey) throws InvalidPrivateKeyException, WritePermissionException {
        // Null or empty input counts as needing no passphrase, and no file is created for it.
        if(StringUtils.isEmpty(privateKey)) {
            return false;
        }
        JSch jsch = new JSch();
        File keyFile = null;
        KeyPair keyPair;
        try {
            // Created readable and writable by the owner only, as the key is written to it.
            keyFile = Files.createTempFile("temp-pk", ".key").toFile();
            // JSch KeyPair.load reads from a path here, so the text has to reach disk before it
            // can be parsed.
            FileUtils.writeStringToFile(keyFile, privateKey);
            keyPair = KeyPair.load(jsch, keyFile.getAbsolutePath());
            
        } catch (IOException ex) {
            // Any IOException, from creating or writing the file or from JSch reading it, is
            // reported as a write-permission problem; "temp folder" is used when the file was
            // never created.
            throw new WritePermissionException(keyFile != null ? keyFile.getAbsolutePath() : "temp folder");
        } catch (JSchException ex) {
            // JSch could not parse the text as a private key.
            throw new InvalidPrivateKeyException(ex);
        } finally {
            // Runs on every path, including both exception paths, so the key file does not outlive
            // the check.
            if(keyFile != null) {
                keyFile.delete();
            }
        }
        // keyPair is always assigned here, because each failure above throws before this line.
        return keyPair.isEncrypted();
    }

}
