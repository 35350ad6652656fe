/*
 * Implements JSch's HostKeyRepository with every method either returning a constant or doing
 * nothing. The instance has no state, so one object can serve any number of sessions.
 */
package com.galdatix.jira.git;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.UserInfo;

/**
 * A host key store that knows no host and keeps nothing: every host is "not included", and keys
 * that JSch offers to add are dropped, so nothing is read from or written to a known_hosts file.
 * With StrictHostKeyChecking "no" (see GitPluginSshSessionFactory) any host is accepted.
 */
public class EmptyHostKeyRepository implements HostKeyRepository {

    /**
     * One shared zero-length array; it has no elements to change, so both getHostKey methods can
     * return it without a copy.
     */
    private static final HostKey[] NO_KEYS = new HostKey[0];

    @Override
    public int check(String host, byte[] key) {
        // Answers NOT_INCLUDED rather than CHANGED, so JSch treats every host as unknown and never
        // as one whose key has changed.
        return NOT_INCLUDED;
    }

    @Override
    public void add(HostKey hostkey, UserInfo ui) {
    }

    @Override
    public void remove(String host, String type) {
    }

    @Override
    public void remove(String host, String type, byte[] key) {
    }

    @Override
    public String getKnownHostsRepositoryID() {
        return "empty";
    }

    @Override
    public HostKey[] getHostKey() {
        return NO_KEYS;
    }

    @Override
    public HostKey[] getHostKey(String host, String type) {
        return NO_KEYS;
    }
}
