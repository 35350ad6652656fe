/*
 * Mutable bean for one SSH key and the repositories linked to it, filled in through its setters.
 * The nested RepositoryInfo gives each linked repository a fixed order and an equality that
 * ignores onDemand.
 */
package com.galdatix.jira.git.ssh.bean;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An SSH key as shown on the key screens: its id and name, a fingerprint in place of the private
 * key, a masked passphrase, and the repositories that use it.
 */
public class SshKeyInfo implements SshKey {

    /**
     * A repository in a key's list. onDemand is true when the repository is set to use the key,
     * false when it only used the key on the fly (or, in the association list, does not use it).
     * Ordered by name, then by id.
     */
    public static class RepositoryInfo implements Comparable<RepositoryInfo> {
        private final int id;
        private final String name;
        private final boolean onDemand;

        public RepositoryInfo(int id, String name, boolean onDemand) {
            this.id = id;
            this.name = name;
            this.onDemand = onDemand;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isOnDemand() {
            return onDemand;
        }

        @Override
        public int compareTo(RepositoryInfo o) {
            // A null name sorts like an empty one, so unnamed repositories come first.
            String n1 = name == null ? "" : name;
            String n2 = o.name == null ? "" : o.name;
            // Case is ignored, so "Alpha" (id 7) and "alpha" (id 3) are ordered by id: 3 before 7.
            int res = n1.compareToIgnoreCase(n2);
            if (res != 0) {
                return res;
            }
            return Integer.compare(id, o.id);
        }

        @Override
        public boolean equals(Object o) {
            // Equality follows compareTo: the same id and the same name ignoring case, whatever
            // onDemand is, so equals stays consistent with the ordering.
            return o instanceof RepositoryInfo && compareTo((RepositoryInfo) o) == 0;
        }

        @Override
        public int hashCode() {
            // Equal entries always share an id, so hashing by the id alone agrees with equals.
            return id;
        }
    }

    private Integer id;
    private String keyName;
    private String privateKey;
    private String passPhrase;
    /**
     * Starts empty rather than null, but setRepositories stores whatever collection it is given,
     * null included.
     */
    private Collection<RepositoryInfo> repositories = new ArrayList<RepositoryInfo>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getKeyName() {
        return keyName;
    }

    @Override
    public void setKeyName(String value) {
        this.keyName = value;
    }

    /**
     * For display: the fingerprint that SshKeysService puts here, not the key itself.
     */
    @Override
    public String getPrivateKey() {
        return privateKey;
    }

    @Override
    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public String getPassPhrase() {
        return passPhrase;
    }

    @Override
    public void setPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public Collection<RepositoryInfo> getRepositories() {
        // Returns the live collection, so a caller that adds to it changes this key's list.
        return repositories;
    }

    public void setRepositories(Collection<RepositoryInfo> repositories) {
        this.repositories = repositories;
    }
}
