/*
 * Backs the page that lists stored SSH keys. Both getters delegate to SshKeysService on each call,
 * with no caching in the action, so the page always shows the service's current keys and identity
 * names.
 */
package com.galdatix.jira.git.action.key;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.GitActionSupport;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.ssh.SshKeysService;
import com.galdatix.jira.git.ssh.bean.SshKeyInfo;

import java.util.Collection;
import java.util.List;

public class ViewSshKeysAction extends GitActionSupport {
    private final SshKeysService viewSshKeyService;

    public ViewSshKeysAction(PluginLicenseManager licenseManager, JiraWebResourceManager webResourceManager, GitPluginPermissionManager gitPluginPermissionManager, MultipleGitRepositoryManager multipleRepoManager, BuildProperties buildProperties, SshKeysService viewSshKeyService, PluginAccessor pluginAccessor) {
        super(licenseManager, multipleRepoManager, gitPluginPermissionManager, buildProperties, pluginAccessor);
        this.viewSshKeyService = viewSshKeyService;
    }

    public Collection<SshKeyInfo> getKeys() {
        // The order of the keys comes from the service's getOrderedKeys.
        return viewSshKeyService.getOrderedKeys();
    }

    public List<String> getIdentityNames() {
        return viewSshKeyService.getIdentityNames();
    }
}
