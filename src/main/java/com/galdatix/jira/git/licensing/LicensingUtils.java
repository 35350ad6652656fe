/*
 * Static helpers that read the license held by a PluginLicenseManager and reduce it to flags,
 * message keys and day counts for the maintenance banner. Every check except getStatus first asks
 * EnvironmentUtil whether it runs in dev mode or under a Jenkins Tomcat, and if so returns a fixed
 * answer without reading the license. MaintenanceBannerManager wraps these methods for one license
 * manager.
 */
package com.galdatix.jira.git.licensing;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.galdatix.jira.git.utils.EnvironmentUtil;
import com.galdatix.jira.git.utils.SystemClock;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class LicensingUtils {

    private static Logger log = Logger.getLogger(LicensingUtils.class);
    /**
     * Threshold in days: a reminder is due once either day count is 15 or less.
     */
    public static final int NOTIFICATION_PERIOD = 15;
    
    
    /**
     * Outside dev mode, true only when a license exists and carries no error; an error is logged
     * before returning false.
     */
    public static boolean isLicensed(PluginLicenseManager licenseManager) {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat()) {
           return true;
        }
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();

            if (pluginLicense.getError().isDefined()) {
                log.error("Git Integration plugin license has error: " + pluginLicense.getError());
                return false;
            }
            return true;
        }

        return false;
    }


    /**
     * Returns a message key, not text: a license error becomes "git.license." plus the error
     * enum's name. This method has no dev-mode shortcut.
     */
    public static String getStatus(PluginLicenseManager licenseManager) {
        if(licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            if(pluginLicense.getError().isDefined()) {
                return "git.license." + pluginLicense.getError().get().name();
            }
            return "git.license.valid";
        }
        return "git.license.nolicense";
    }
    
    /**
     * In dev mode and when no license exists the answer is false, so callers treat both as a
     * normal, non-evaluation license.
     */
    protected static boolean isEvaluationLicense(PluginLicenseManager licenseManager) {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat()) {
            return false;
        }
        if (licenseManager.getLicense().isDefined()) {
            return licenseManager.getLicense().get().isEvaluation();
        }
        return false;
    }
    
    /**
     * Dev mode reports 0 days. With no license this throws instead of returning a number, so every
     * caller must handle LicenseUndefinedException.
     */
    protected static int getDaysBeforeExpire(PluginLicenseManager licenseManager) throws LicenseUndefinedException {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat()) {
            return 0;
        }
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            return getDaysUntil(pluginLicense.getExpiryDate());
        }
        throw new LicenseUndefinedException();
    }
    
    protected static int getDaysBeforeMaintenanceExpire(PluginLicenseManager licenseManager) throws LicenseUndefinedException {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat()) {
            return 0;
        }
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            return getDaysUntil(pluginLicense.getMaintenanceExpiryDate());
        }
        throw new LicenseUndefinedException();
    }
    
    
    /**
     * Days.daysBetween counts whole days and truncates, so an expiry 36 hours ahead gives 1 and
     * one 10 hours ahead gives 0; past dates give negative counts. A missing date gives
     * Integer.MAX_VALUE, which never falls within NOTIFICATION_PERIOD.
     */
    private static int getDaysUntil(Option<DateTime> dateOption) {
        return dateOption.isDefined() ? Days.daysBetween(DateTime.now(), dateOption.get()).getDays() : Integer.MAX_VALUE;
    }

    /**
     * Dev mode reports the license as expired. A license with no expiry date counts as not
     * expired.
     */
    public static boolean isLicenseExpired(PluginLicenseManager licenseManager) {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat()) {
           return true;
        }

        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            Option<DateTime> expireDateOption = pluginLicense.getExpiryDate();
            if (!expireDateOption.isDefined()) {
                return false;
            }
            long expireDate = expireDateOption.get().getMillis();
            long now = SystemClock.getInstance().getCurrentMilliseconds();
            // Strictly earlier than now, so an expiry at exactly the current millisecond is not
            // yet expired.
            return expireDate < now;
        }
        log.warn("Error obtaining License manager: license is undefined");
        return false;
    }


    /**
     * Uses the license's own maintenance flag rather than a day count; a missing license is logged
     * and reported as not expired.
     */
    public static boolean isMaintenanceExpired(PluginLicenseManager licenseManager) {
        if (EnvironmentUtil.isDevModeOrJenkinsRunningTomcat()) {
            return true;
        }

        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            return pluginLicense.isMaintenanceExpired();
        }
        log.warn("Error obtaining License manager: license is undefined");
        return false;
    }


}
