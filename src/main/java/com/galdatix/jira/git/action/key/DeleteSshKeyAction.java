/*
 * Deletes an SSH key in two steps. doDefault checks permissions and that the key exists before
 * showing the confirmation page, which reads the key's name through getKeyName. doExecute checks
 * permissions again, deletes the key, removes its repository mappings, and redirects to the key
 * list.
 */
package com.galdatix.jira.git.action.key;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.GitActionSupport;
import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.ssh.KeyManager;

public class DeleteSshKeyAction extends GitActionSupport {
    private final KeyManager keyManager;
    private Integer keyId;

    public DeleteSshKeyAction(PluginLicenseManager licenseManager, KeyManager keyManager, MultipleGitRepositoryManager manager, GitPluginPermissionManager gitPluginPermissionManager, BuildProperties buildProperties, PluginAccessor pluginAccessor) {
        super(licenseManager,manager,gitPluginPermissionManager, buildProperties, pluginAccessor);
        this.keyManager = keyManager;
    }

    @Override
    public String doDefault() {

        if (!hasPermissions()) {
            return "permissionviolation";
        }

        // A key id with no stored key returns ERROR, so the confirmation page is only shown for
        // keys that exist.
        if(null == keyManager.getKey(keyId)) {
            addErrorMessage(getText("git.errors.ssh.keyid.does.not.exist"));
            return ERROR;
        }

        return INPUT;
    }

    @Override
    protected String doExecute() throws Exception {

        if (!hasPermissions()) {
            return "permissionviolation";
        }

        // The key is deleted first and its repository mappings are cleared afterwards, both by the
        // same id. Neither step checks again here that the key still exists.
        keyManager.deleteSshKey(keyId);
        getMultipleRepoManager().clearSshMapping(keyId);
        return getRedirect("ViewSshKeys.jspa");
    }

    public String getKeyName() {
        // Returns null instead of throwing when the id matches no key, so the page can still
        // render.
        SshKeyEntry key = keyManager.getKey(keyId);
        return null == key ? null : key.getKeyName();
    }

    public Integer getKeyId() {
        return keyId;
    }

    public void setKeyId(final Integer keyId) {
        this.keyId = keyId;
    }
}
