package com.galdatix.jira.git.ssh.factories;

/**
 * The interface is used to get {@link GitPluginSshSessionFactory}.
 *
 */
public interface SshSessionFactoryFactory {
    
    /**
     * Get session factory which will be used for selected key
     * @param sshKeyId - key ID
     * @return new SingleSshSessionFactory instance
     */
    GitPluginSshSessionFactory getSingleKeyFactory(Integer sshKeyId);
    
    /**
     * Get session factory where all common and default keys will be used
     * @return new CommonSshSessionFactory instance
     */
    GitPluginSshSessionFactory getCommonKeyFactory();

}
