/*
 * Creates session factories that share the injected KeyManager and repository manager. Every call
 * builds a new instance, so each one gets its own usedSshKey counter.
 */
package com.galdatix.jira.git.ssh.factories;

import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.ssh.KeyManager;

/**
 * The class provides factory methods for subclasses of GitPluginSshSessionFactory.
 *
 */
public class SshSessionFactoryFactoryImpl implements SshSessionFactoryFactory {

    private final MultipleGitRepositoryManager repositoryManager;
    private final KeyManager keyManager;

    public SshSessionFactoryFactoryImpl(MultipleGitRepositoryManager repositoryManager, KeyManager keyManager) {
        this.repositoryManager = repositoryManager;
        this.keyManager = keyManager;
    }

    /* (non-Javadoc)
     * @see com.galdatix.jira.git.ssh.factories.SshSessionFactoryFactory#getSingleKeyFactory(java.lang.Integer)
     */
    @Override
    public GitPluginSshSessionFactory getSingleKeyFactory(Integer sshKeyId) {
        // Creates a factory restricted to the one key ID; the ID is not checked here.
        return new SingleSshSessionFactory(sshKeyId, keyManager);
    }

    /* (non-Javadoc)
     * @see com.galdatix.jira.git.ssh.factories.SshSessionFactoryFactory#getCommonKeyFactory()
     */
    @Override
    public GitPluginSshSessionFactory getCommonKeyFactory() {
        // Creates a factory that uses the common keys followed by the default identities.
        return new CommonSshSessionFactory(keyManager, repositoryManager);
    }
}
