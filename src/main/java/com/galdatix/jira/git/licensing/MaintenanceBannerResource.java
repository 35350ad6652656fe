/*
 * REST resource under /maintenance-banner used by the banner's client code. GET builds a JSON map
 * of license and maintenance state from MaintenanceBannerManager plus a localized banner message,
 * and shows the banner only to users with admin access. POST dismiss sets the session flag that
 * makes later GETs report the banner as hidden for that session.
 */
package com.galdatix.jira.git.licensing;

import com.atlassian.jira.util.I18nHelper;
import com.galdatix.jira.git.GitPluginPermissionManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/maintenance-banner")
public class MaintenanceBannerResource {


    private final MaintenanceBannerManager maintenanceBannerManager;
    private static Logger log = Logger.getLogger(MaintenanceBannerResource.class);
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final I18nHelper i18nHelper;

    public MaintenanceBannerResource(MaintenanceBannerManager maintenanceBannerManager, GitPluginPermissionManager gitPluginPermissionManager, I18nHelper i18nHelper) {
        this.maintenanceBannerManager = maintenanceBannerManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Marks the reminder dismissed in the caller's HTTP session only; other sessions and users are
     * unaffected.
     */
    @POST
    @Path("dismiss")
    @Produces("application/json")
    public Response dismissBanner(@Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("success", "true");
        maintenanceBannerManager.setLicenseReminderDissmissed(request);
        return Response.ok(response).build();
    }


    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMaintenanceInfo(@Context HttpServletRequest request) throws LicenseUndefinedException {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("success", "true");
        // The && short-circuits, so for non-admins the session and license reminder checks are not
        // run.
        response.put("show", gitPluginPermissionManager.hasAdminAccess() && maintenanceBannerManager.isLicenseReminderRequired(request));
        response.put("isMaintenanceExpired", maintenanceBannerManager.isMaintenanceExpired());
        response.put("isLicenseExpired", maintenanceBannerManager.isLicenseExpired());
        // In dev mode both day entries are 0 and both expired flags are true.
        response.put("maintenanceDays", maintenanceBannerManager.getDaysBeforeMaintenanceExpire());
        response.put("licenseDays", maintenanceBannerManager.getDaysBeforeExpire());
        response.put("isEvaluation", maintenanceBannerManager.isEvaluationLicense());

        String licenseBannerMessage;
        // Message keys are the prefix plus a suffix; the "maintenence" spelling in the suffixes
        // must match the resource bundle keys exactly as written.
        String i18nPrefix = "plugin.license.storage.admin";
        
        // Evaluation licenses are described by license expiry, all others by maintenance expiry.
        // Example: a non-evaluation license with 7 maintenance days left gets the
        // ".maintenence.period.expires" text with 7 as its argument.
        if (maintenanceBannerManager.isEvaluationLicense()) {
            if (maintenanceBannerManager.isLicenseExpired()) {
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".license.period.expired");
            }
            else if (maintenanceBannerManager.getDaysBeforeExpire() == 0) {
                // A count of 0 means less than one whole day remains, because the day count is
                // truncated.
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".license.period.expires.today");
            }
            else {
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".license.period.expires", maintenanceBannerManager.getDaysBeforeExpire());
            }
        }
        else {
            // This branch uses the license's own maintenance-expired flag, not the day count, to
            // pick the expired message.
            if (maintenanceBannerManager.isMaintenanceExpired()) {
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".maintenence.period.expired");
            }
            else if (maintenanceBannerManager.getDaysBeforeMaintenanceExpire() == 0) {
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".maintenence.period.expires.today");
            }
            else {
                licenseBannerMessage = i18nHelper.getText(i18nPrefix + ".maintenence.period.expires", maintenanceBannerManager.getDaysBeforeMaintenanceExpire());
            }
        }

        response.put("licenseBannerMessage", licenseBannerMessage);

        return Response.ok(response).build();
    }
        
	
}
