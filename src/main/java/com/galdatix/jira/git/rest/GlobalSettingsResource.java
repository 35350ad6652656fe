/*
 * Serves the plugin's global settings over REST: a GET reads the Git operations timeout from
 * GlobalSettingsManager into a small GlobalSettings bean and returns it as JSON. A new bean is
 * filled from the manager on every request, so a changed setting shows up on the next call.
 */
package com.galdatix.jira.git.rest;

import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;

@Path("/global-settings")
public class GlobalSettingsResource {

    private final GlobalSettingsManager globalSettingsManager;

    /**
     * Only the timeout is exposed, in whatever unit GlobalSettingsManager reports.
     */
    static class GlobalSettings {

        @XmlElement()
        private int gitOperationsTimeout;

        public int getGitOperationsTimeout() {
            return gitOperationsTimeout;
        }

        public void setGitOperationsTimeout(int gitOperationsTimeout) {
            this.gitOperationsTimeout = gitOperationsTimeout;
        }
    }

    public GlobalSettingsResource(GlobalSettingsManager globalSettingsManager) {
        this.globalSettingsManager = globalSettingsManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response getSettings() {

        GlobalSettings globalSettings = new GlobalSettings();
        globalSettings.setGitOperationsTimeout(globalSettingsManager.getGitOperationsTimeout());

        return Response.ok(globalSettings).build();
    }
}
