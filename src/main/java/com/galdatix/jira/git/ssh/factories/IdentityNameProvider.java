/*
 * Supplies the names of the default SSH identities.
 */
package com.galdatix.jira.git.ssh.factories;

import java.util.List;

public interface IdentityNameProvider {
    /**
     * Get list of the default identities names
     * @return list of the identities
     */
    List<String> getIdentityNames();
}
