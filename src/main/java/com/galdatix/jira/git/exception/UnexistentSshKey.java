/*
 * Reports an invalid SSH key id by appending the id to a localized message.
 */
package com.galdatix.jira.git.exception;

public class UnexistentSshKey extends GitPluginException {

    private Integer sshKeyId;

    public UnexistentSshKey(Integer sshKeyId) {
        this.sshKeyId = sshKeyId;
    }

    @Override
    public String getMessage() {
        // A null id is rendered as the text null by string concatenation.
        return getText("git.key.error.wrongid") + " " + sshKeyId;
    }

    @Override
    protected String getAdviceKey() {
        return "git.key.error.wrongid";
    }
}
