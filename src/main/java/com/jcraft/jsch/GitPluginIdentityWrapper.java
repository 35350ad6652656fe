/*
 * Wraps a JSch Identity built from an in-memory key and passes every Identity call straight to it.
 * Only getSignature adds behaviour: it writes keyId into the shared AtomicInteger once a signature
 * is produced. Several wrappers can share one counter, so after authentication the counter holds
 * the id of whichever wrapper signed last.
 */
package com.jcraft.jsch;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An SSH identity made from a private key kept by the add-on (not a key file), that records which
 * of the add-on's keys the server accepted: when the server asks this identity to sign, the key's
 * id goes into usedSshKey. It lives in JSch's package to build the key pair with JSch's own key
 * parser.
 */
public class GitPluginIdentityWrapper implements Identity {

    /**
     * Written into usedSshKey when a signature succeeds, and also used to build the default
     * identity name.
     */
    private final int keyId;
    private final Identity identity;
    /**
     * Supplied by the caller and shared. The wrapper only ever sets it and never reads or resets
     * it, so a value left from an earlier connection stays until the caller changes it.
     */
    private final AtomicInteger usedSshKey;

    public GitPluginIdentityWrapper(int keyId, String keyName, byte[] privateKey, JSch jsch,
                                    AtomicInteger usedSshKey) throws JSchException {
        this.keyId = keyId;
        this.usedSshKey = usedSshKey;
        // A null keyName falls back to a generated name; for example, keyId 7 with no name gives
        // "git-plugin-key-7".
        final String name = keyName == null ? "git-plugin-key-" + keyId : keyName;
        // The parser may overwrite the buffer it is given, so it gets a copy.
        this.identity = IdentityFile.newInstance(name, privateKey == null ? null : privateKey.clone(), null, jsch);
    }

    public int getKeyId() {
        return keyId;
    }

    @Override
    public boolean setPassphrase(byte[] passphrase) throws JSchException {
        return identity.setPassphrase(passphrase);
    }

    @Override
    public byte[] getPublicKeyBlob() {
        return identity.getPublicKeyBlob();
    }

    @Override
    public byte[] getSignature(byte[] data) {
        final byte[] signature = identity.getSignature(data);
        // A null signature means this key did not sign, so usedSshKey keeps whatever value it had
        // before.
        if (signature != null) {
            usedSshKey.set(keyId);
        }
        return signature;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean decrypt() {
        return identity.decrypt();
    }

    @Override
    public String getAlgName() {
        return identity.getAlgName();
    }

    @Override
    public String getName() {
        return identity.getName();
    }

    @Override
    public boolean isEncrypted() {
        return identity.isEncrypted();
    }

    @Override
    public void clear() {
        identity.clear();
    }
}
