/*
 * Base web action that adds a license check to the standard validation step and exposes plugin
 * metadata (version, key, resource keys) for views. Validation and the isLicensed getter both ask
 * LicensingUtils about the same license manager, so a page can both show the error and branch on
 * the flag.
 */
package com.galdatix.jira.git.action;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.licensing.LicensingUtils;

public class LicenseAwareActionSupport extends JiraWebActionSupport {
    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    protected final BuildProperties buildProperties;

    public LicenseAwareActionSupport(final PluginLicenseManager licenseManager, BuildProperties buildProperties, PluginAccessor pluginAccessor) {
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.buildProperties = buildProperties;
    }

    @Override
    protected void doValidation() {
        super.doValidation();
        // When unlicensed, the status from LicensingUtils is used as an i18n key, so the message
        // shown matches the specific license state.
        if (!LicensingUtils.isLicensed(licenseManager)) {
            final String error = getText(LicensingUtils.getStatus(licenseManager));
            addErrorMessage(error);
        }
    }

    public String getPluginVersion() {
        // The version comes from the installed plugin found under the build-time key, not from the
        // build properties themselves.
        Plugin plugin = pluginAccessor.getPlugin(buildProperties.getPluginKey());
        return plugin.getPluginInformation().getVersion();
    }

    public String getPluginResourceKey(String key){
        return buildProperties.getPluginResourceKey(key);
    }

    public String getPluginKey() {
        return buildProperties.getPluginKey();
    }

    public boolean isLicensed(){
        return LicensingUtils.isLicensed(licenseManager);
    }
}
