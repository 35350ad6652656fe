// Stand-in for com.atlassian.upm.api.license.entity.PluginLicense: a plain licence record that only tests create and hand to the licence manager; it holds no key.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public class TestPluginLicense implements PluginLicense {
    private LicenseError error;
    private DateTime expiryDate;
    private DateTime maintenanceExpiryDate;
    private boolean evaluation;

    public TestPluginLicense() {
    }

    public TestPluginLicense setError(LicenseError error) {
        this.error = error;
        return this;
    }

    public TestPluginLicense setExpiryDate(DateTime expiryDate) {
        this.expiryDate = expiryDate;
        return this;
    }

    public TestPluginLicense setMaintenanceExpiryDate(DateTime maintenanceExpiryDate) {
        this.maintenanceExpiryDate = maintenanceExpiryDate;
        return this;
    }

    public TestPluginLicense setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
        return this;
    }

    @Override
    public Option<LicenseError> getError() {
        return Option.option(error);
    }

    @Override
    public Option<DateTime> getExpiryDate() {
        return Option.option(expiryDate);
    }

    @Override
    public Option<DateTime> getMaintenanceExpiryDate() {
        return Option.option(maintenanceExpiryDate);
    }

    @Override
    public boolean isMaintenanceExpired() {
        return maintenanceExpiryDate != null && maintenanceExpiryDate.isBeforeNow();
    }

    @Override
    public boolean isEvaluation() {
        return evaluation;
    }
}
