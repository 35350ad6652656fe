/*
 * Session factory whose JSch carries exactly one identity, the stored key with the ID given at
 * construction. It builds a default JSch, points host keys at an EmptyHostKeyRepository, clears
 * every loaded identity and then adds that key. The key is looked up through KeyManager on each
 * getJSch call.
 */
package com.galdatix.jira.git.ssh.factories;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.galdatix.jira.git.EmptyHostKeyRepository;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.ssh.KeyManager;

import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.util.FS;

public class SingleSshSessionFactory extends GitPluginSshSessionFactory {
    
    private Integer sshKeyId;

    public SingleSshSessionFactory(Integer sshKeyId, KeyManager keyManager) {
        super(keyManager);
        this.sshKeyId = sshKeyId;
    }

    @Override
    protected JSch getJSch(final OpenSshConfig.Host hc, FS fs) throws JSchException {
        // Always uses FS.DETECTED; the fs argument is not used.
        JSch jsch = createDefaultJSch(FS.DETECTED);
        jsch.setHostKeyRepository(new EmptyHostKeyRepository());
        // Must come before addSingleIdentity, otherwise default identities would remain next to
        // the chosen key.
        removeAllIdentities(jsch);
        addSingleIdentity(jsch);
        return jsch;
    }
    
    public void removeAllIdentities(JSch jsch) {
        jsch.getIdentityRepository().removeAll();
    }
    
    public void addSingleIdentity(JSch jsch) throws JSchException {
        // If no key has this ID and null is returned, addSshKey adds nothing and the JSch ends up
        // with no identities.
        SshKeyEntry key = keyManager.getKey(sshKeyId);
        addSshKey(jsch, key);
    }
    
}
