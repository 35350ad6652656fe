/*
 * Reports an SSH key id that matches no key, with the same key used for message and advice. The
 * message is the translated text, a space, then the id, so id 42 ends with " 42".
 */
package com.galdatix.jira.git.exception.params;

import com.galdatix.jira.git.exception.GitPluginException;

import javax.annotation.Nonnull;

public class UnexistentSshKey extends GitPluginException {
    private Integer sshKeyId;

    public UnexistentSshKey(Integer sshKeyId) {
        this.sshKeyId = sshKeyId;
    }

    @Override
    public String getMessage() {
        return getText("git.key.error.wrongid") + ' ' + sshKeyId;
    }

    @Override
    @Nonnull
    protected String getAdviceKey() {
        return "git.key.error.wrongid";
    }
}
