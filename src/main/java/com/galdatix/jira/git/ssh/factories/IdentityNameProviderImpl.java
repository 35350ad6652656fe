/*
 * Acts as both the IdentityNameProvider and the process-wide JGit SshSessionFactory. Its
 * constructor installs it globally and registers it with the KeyManager. getIdentityNames builds a
 * default JSch and reads the identity names from it. As a Spring DisposableBean, destroy removes
 * the global registration.
 */
package com.galdatix.jira.git.ssh.factories;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.ssh.KeyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.util.FS;
import org.springframework.beans.factory.DisposableBean;

/**
 * The class is used to get default identities names added by user.
 *
 */
public class IdentityNameProviderImpl extends CommonSshSessionFactory implements IdentityNameProvider, DisposableBean {

    public IdentityNameProviderImpl(KeyManager keyManager, MultipleGitRepositoryManager repositoryManager) {
        super(keyManager, repositoryManager);
        // From this point on, JGit SSH transports that use the global instance get the common-key
        // behaviour.
        SshSessionFactory.setInstance(this);
        // Passes this on so that KeyManager.getIdentityNames has a provider to delegate to.
        keyManager.setIdentityNameProvider(this);
    }

    public List<String> getIdentityNames() {
        try {
            JSch jsch = super.createDefaultJSch(FS.DETECTED);//using super to have default getIdentityNames() behavior
            List<String> identities = new ArrayList<String>();
            for (Object name : jsch.getIdentityNames()) {
                identities.add(name.toString());
            }
            return identities;
        } catch (JSchException ex) {
            Logger.getLogger(CommonSshSessionFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Returns null when JSch setup fails, after logging, rather than an empty list.
        return null;
    }

    @Override
    public void destroy() throws Exception {
        // Removes this factory from JGit's global slot when the bean is destroyed.
        SshSessionFactory.setInstance(null);
    }

}
