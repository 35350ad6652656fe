// Stand-in for com.atlassian.upm.api.license.entity.PluginLicense: an add-on licence as the licence manager reports it.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

public interface PluginLicense {
    Option<LicenseError> getError();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();

    boolean isMaintenanceExpired();

    boolean isEvaluation();
}
