/*
 * Decides whether the license reminder banner is due for one HTTP session, delegating every
 * license query to LicensingUtils with the injected license manager. A dismissal is stored as a
 * session attribute, so it lasts only for that session. The reminder is due when the session has
 * no dismissal flag and either the maintenance or the license day count is within
 * NOTIFICATION_PERIOD.
 */
package com.galdatix.jira.git.licensing;

import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class MaintenanceBannerManager {

    /**
     * Only the attribute's presence is checked; its value is never read.
     */
    private static final String LICENSE_EXPIRATION_REMINDER_FLAG = "LICENSE_EXPIRATION_REMINDER_FLAG";

    private static Logger log = Logger.getLogger(MaintenanceBannerManager.class);

    private PluginLicenseManager licenseManager;
    
    public MaintenanceBannerManager(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean isMaintenanceExpired() {
        return LicensingUtils.isMaintenanceExpired(licenseManager);
    }
    
    /**
     * getSession() with no argument creates a session when none exists, so this check never fails
     * for lack of one.
     */
    public boolean isLicenseReminderDissmissed(HttpServletRequest request) {
		return request.getSession().getAttribute(LICENSE_EXPIRATION_REMINDER_FLAG) != null;
	}
    
    protected void setLicenseReminderDissmissed(HttpServletRequest request) {
        request.getSession().setAttribute(LICENSE_EXPIRATION_REMINDER_FLAG, true);
    }
    
    public boolean isLicenseReminderRequired(HttpServletRequest request) {
        try {
			//Remind when either the maintenance or the license is close to expiring.
            int daysBeforeMaintenanceExpire = getDaysBeforeMaintenanceExpire();
            int daysBeforeLicenseExpire = getDaysBeforeExpire();

			return !isLicenseReminderDissmissed(request) && (daysBeforeMaintenanceExpire <= LicensingUtils.NOTIFICATION_PERIOD || daysBeforeLicenseExpire <= LicensingUtils.NOTIFICATION_PERIOD);
		} catch (LicenseUndefinedException e) {
			log.error(e);
			return false;
		}
	}
	
    protected boolean isLicenseExpired() {
        return LicensingUtils.isLicenseExpired(licenseManager);
    }
    
    protected boolean isEvaluationLicense() {
        return LicensingUtils.isEvaluationLicense(licenseManager);
    }
    
    protected int getDaysBeforeExpire() throws LicenseUndefinedException {
        return LicensingUtils.getDaysBeforeExpire(licenseManager);
    }

    protected int getDaysBeforeMaintenanceExpire() throws LicenseUndefinedException {
        return LicensingUtils.getDaysBeforeMaintenanceExpire(licenseManager);
    }
}
