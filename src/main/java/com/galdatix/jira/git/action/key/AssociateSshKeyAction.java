/*
 * Edits which repositories an existing SSH key is linked to. doDefault checks permissions and that
 * the key exists, then builds an SshKeyInfo with the key's id, name and its association list from
 * SshKeysService, and returns INPUT to render the form. doExecute repeats both checks and hands
 * the submitted set of repository ids to the repository manager for linking, then redirects to the
 * key list.
 */
package com.galdatix.jira.git.action.key;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.GitActionSupport;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.ssh.KeyManager;
import com.galdatix.jira.git.ssh.SshKeysService;
import com.galdatix.jira.git.ssh.bean.SshKey;
import com.galdatix.jira.git.ssh.bean.SshKeyInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AssociateSshKeyAction extends GitActionSupport {

    private Integer keyId;
    private SshKeyInfo keyInfo;
    /**
     * Starts as an empty set, so a submit that never calls setMappedProjectsIdsArr links the key
     * with no repositories.
     */
    private Set<Integer> mappedRepositories = Collections.emptySet();
    private final KeyManager keyManager;
    private final SshKeysService viewSshKeyService;

    public AssociateSshKeyAction(PluginLicenseManager licenseManager, MultipleGitRepositoryManager manager,
                                 GitPluginPermissionManager gitPluginPermissionManager, KeyManager keyManager, SshKeysService viewSshKeyService, BuildProperties buildProperties, PluginAccessor pluginAccessor) {
        super(licenseManager, manager, gitPluginPermissionManager, buildProperties, pluginAccessor);
        this.keyManager = keyManager;
        this.viewSshKeyService = viewSshKeyService;
    }

    @Override
    public String doDefault() {

        if (!hasPermissions()) {
            return "permissionviolation";
        }

        SshKey key = keyManager.getKey(keyId);
        // An unknown id produces an error message and the ERROR result, so no SshKeyInfo is built
        // and getKey stays null.
        if(null == key) {
            addErrorMessage(getText("git.key.error.wrongid"));
            return ERROR;
        } else {
            Collection<SshKeyInfo.RepositoryInfo> orderedRepos = viewSshKeyService.getAssociationList(keyId);

            keyInfo = new SshKeyInfo();
            keyInfo.setId(keyId);
            keyInfo.setKeyName(key.getKeyName());
            keyInfo.setRepositories(orderedRepos);
        }

        return INPUT;
    }

    @Override
    protected String doExecute() throws Exception {

        if (!hasPermissions()) {
            return "permissionviolation";
        }

        SshKey key = keyManager.getKey(keyId);
        if(null == key) {
            addErrorMessage(getText("git.key.error.wrongid"));
            return ERROR;
        } else {
            // The key is looked up again on submit, because the id may have changed or the key may
            // have been deleted since the form was shown.
            getMultipleRepoManager().linkSshKeyAndRepositories(keyId, mappedRepositories);

            return getRedirect("ViewSshKeys.jspa");
         }
    }

    public SshKeyInfo getKey() {
        return keyInfo;
    }

    public Integer getKeyId() {
        return keyId;
    }

    public void setKeyId(final Integer keyId) {
        this.keyId = keyId;
    }

    /**
     * The array becomes a HashSet, so a repository id sent twice is linked once. Submission order
     * is not kept.
     */
    public void setMappedProjectsIdsArr(final Integer[] mappedProjectsIdsArr) {
        this.mappedRepositories = new HashSet<Integer>(Arrays.asList(mappedProjectsIdsArr));
    }
}
