// Stand-in for com.atlassian.upm.api.license.PluginLicenseManager: answers "no licence" unless a test's own call sets one.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class StubPluginLicenseManager implements PluginLicenseManager {
    private volatile PluginLicense licenseSetByTest;

    public StubPluginLicenseManager() {
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(licenseSetByTest);
    }

    /** For tests only: the licence to report from now on (null: none again). The host never calls this. */
    public void setLicenseForTest(PluginLicense license) {
        this.licenseSetByTest = license;
    }
}
