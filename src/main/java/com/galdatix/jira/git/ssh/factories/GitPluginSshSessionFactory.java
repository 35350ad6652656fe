/*
 * Base JGit session factory that turns stored SshKeyEntry records into JSch identities. Every
 * identity it adds is wrapped in GitPluginIdentityWrapper, which receives the shared usedSshKey
 * counter. getOnFlySshKey exposes that counter, whose starting value is
 * GitPropertyKey.NONE_SSH_KEY_ID. Subclasses decide which keys go into each JSch instance.
 * configure turns off strict host key checking and prefers public-key authentication over
 * password.
 */
package com.galdatix.jira.git.ssh.factories;

import com.jcraft.jsch.GitPluginIdentityWrapper;
import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.galdatix.jira.git.GitPropertyKey;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.ssh.KeyManager;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.util.FS;

public class GitPluginSshSessionFactory extends JschConfigSessionFactory {

    protected KeyManager keyManager;
    /**
     * Shared by every identity this factory adds, so its value is visible across the wrappers of
     * one factory instance.
     */
    private final AtomicInteger usedSshKey = new AtomicInteger(GitPropertyKey.NONE_SSH_KEY_ID.intValue());

    GitPluginSshSessionFactory(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    @Nonnull
    public Integer getOnFlySshKey() {
        return usedSshKey.get();
    }

    protected void addSshKey(JSch jsch, @Nullable SshKeyEntry key) throws JSchException {
        // A null entry adds nothing, which leaves the JSch identity list as it was.
        if (key == null) {
            return;
        }
        try {
            // Null private key or passphrase text is passed on as null bytes rather than being
            // encoded.
            byte[] privateKey = key.getPrivateKey() == null ? null: key.getPrivateKey().getBytes("UTF8");
            byte[] passPhrase = key.getPassPhrase() == null ? null: key.getPassPhrase().getBytes("UTF8");
            Identity identity = new GitPluginIdentityWrapper(key.getID(), key.getKeyName(), privateKey, jsch, usedSshKey);
            jsch.addIdentity(identity, passPhrase);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee); 
        }
    }


    @Override
    protected void configure(OpenSshConfig.Host host, Session sn) {
        // Unknown hosts are accepted without prompting; the subclasses also use an
        // EmptyHostKeyRepository.
        sn.setConfig("StrictHostKeyChecking", "no");
        sn.setConfig("PreferredAuthentications", "publickey,password");
    }
    
    @Override
    protected JSch createDefaultJSch(FS fs) throws JSchException {
        return super.createDefaultJSch(fs);
    }

}
