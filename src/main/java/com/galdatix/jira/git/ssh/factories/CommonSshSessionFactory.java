/*
 * Builds the JSch instance for connections that try every common key stored by the plugin. The key
 * list starts cleared, then the common keys from MultipleGitRepositoryManager are added through
 * the base class's addSshKey. After those, the host's default identities are appended, taken from
 * a second JSch built the same way. Host keys go to an EmptyHostKeyRepository rather than a
 * known-hosts file.
 */
package com.galdatix.jira.git.ssh.factories;

import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.galdatix.jira.git.EmptyHostKeyRepository;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.ssh.KeyManager;

import java.io.File;
import java.util.Collection;
import java.util.Vector;

import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.util.FS;

/**
 * Session factory which uses all common SSH keys followed by the default identities.
 *
 */
public class CommonSshSessionFactory extends GitPluginSshSessionFactory {

    private MultipleGitRepositoryManager repositoryManager;

    CommonSshSessionFactory(KeyManager keyManager, MultipleGitRepositoryManager repositoryManager) {
        super(keyManager);
        this.repositoryManager = repositoryManager;
    }
    
    @Override
    protected JSch getJSch(final OpenSshConfig.Host hc, FS fs) throws JSchException {
        JSch jsch = createJsch(hc, fs);
        jsch.setHostKeyRepository(new EmptyHostKeyRepository());
        // Clears identities loaded from the host config or default files, so the common keys end
        // up ahead of them in the order JSch tries them.
        jsch.getIdentityRepository().removeAll();

        addCommonSshKeys(jsch);
        addDefaultIdentitiesToTheEnd(jsch, hc, fs);

        return jsch;
    }

    private JSch createJsch(final OpenSshConfig.Host hc, FS fs) throws JSchException {
        File identityFile = hc.getIdentityFile();
        JSch jsch;
        // With no IdentityFile in the SSH config entry, the default JSch setup is used; otherwise
        // the parent class builds JSch from the host entry.
        if (identityFile == null) {
            jsch = createDefaultJSch(FS.DETECTED);
        } else {
            jsch = super.getJSch(hc, fs);
        }
        return jsch;
    }

    private void addCommonSshKeys(JSch jsch) throws JSchException {
        Collection<SshKeyEntry> commonKeys = repositoryManager.getCommonSshKeys();
        for (SshKeyEntry key : commonKeys) {
            addSshKey(jsch, key);
        }
    }

    private void addDefaultIdentitiesToTheEnd(JSch jsch, final OpenSshConfig.Host hc, FS fs) throws JSchException {
        // A separate JSch is needed because the first one's identity list was cleared; this one
        // still holds the default identities that get copied across.
        JSch jsch2 = createJsch(hc, fs);
        Vector<Identity> defaultIdentities = jsch2.getIdentityRepository().getIdentities();
        for(Identity defailtIdentity : defaultIdentities) {
            jsch.addIdentity(defailtIdentity, null);
        }
    }
}
