/*
 * Base Struts-style action for the plugin's Git admin pages, layered on license-aware support. It
 * adds an admin check through the injected permission manager, and doDefault uses that check to
 * choose the result. A JiraUtils component is fetched from OSGi only on first use and then reused,
 * and feature flags are read through it. It also offers helpers for field errors, build info from
 * a bundled git.properties resource, and JSON output.
 */
package com.galdatix.jira.git.action;

import org.apache.commons.lang.StringUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.base.Throwables;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.utils.JiraUtils;
import com.galdatix.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.codehaus.jackson.map.ObjectMapper;

public class BaseGitActionSupport extends LicenseAwareActionSupport {
    
    private static final String GIT_COMMIT_ABBREV = "git.commit.id.abbrev";
    private static final String GIT_COMMIT_BRANCH_NAME = "git.branch";

    private final static Logger logger = Logger.getLogger(BaseGitActionSupport.class.getName());

    /**
     * Permission utils
     */
    protected GitPluginPermissionManager gitPluginPermissionManager;
	
    /**
     * LazyInitializer runs initialize at most once per action instance, even across threads, so
     * the OSGi lookup happens on the first getJiraUtils call and later calls reuse the result.
     */
    private final LazyInitializer<JiraUtils> lazyJiraUtils = new LazyInitializer<JiraUtils>() {
        @Override
        protected JiraUtils initialize() throws ConcurrentException {
            return ComponentAccessor.getOSGiComponentInstanceOfType(JiraUtils.class);
        }
    };
	
    public BaseGitActionSupport(PluginLicenseManager licenseManager, GitPluginPermissionManager gitPluginPermissionManager,
                                BuildProperties buildProperties, PluginAccessor pluginAccessor) {
        super(licenseManager, buildProperties, pluginAccessor);
        this.gitPluginPermissionManager = gitPluginPermissionManager;
    }

    public boolean hasPermissions() {
        // Uses the user that the superclass reports as logged in, so the answer depends on that
        // user having admin access.
        return gitPluginPermissionManager.hasAdminAccess(getLoggedInApplicationUser());
    }
	
    public GitPluginPermissionManager getGitPluginPermissionManager() {
        return gitPluginPermissionManager;
    }
	
    /**
     * Returns the "permissionviolation" result with an error message for users without admin
     * access, and "input" otherwise, so the form is only shown to admins.
     */
    public String doDefault() {
        if (!hasPermissions()) {
                addErrorMessage(getText("git.admin.privilege.required"));
                return "permissionviolation";
        } else {
                return "input";
        }
    }

    public String getFieldErrors(String fieldName) {
        // The raw map is cast to String per field, and a missing or empty entry becomes "" so
        // views can print it without a null check.
        Map errors = getErrors();
        String error = (String)errors.get(fieldName);
        return StringUtils.isEmpty(error) ? "" : error;
    }
    
    JiraUtils getJiraUtils(){
        try {
            return lazyJiraUtils.get();
        } catch (ConcurrentException ex) {
            // The checked ConcurrentException from the lazy lookup is rethrown unchecked, so
            // callers such as the feature checks do not have to declare it.
            throw Throwables.propagate(ex);
        }
    }
    
    public String getProductBuildInfo() {
        Properties properties = new Properties();
        String commitId = null;
        String branchName = null;
        try {
            // The properties file is loaded from this class's own class loader, so it must be
            // packaged with the plugin.
            properties.load(getClass().getClassLoader()
                    .getResourceAsStream("git.properties"));
            commitId = properties.getProperty(GIT_COMMIT_ABBREV);
            branchName = properties.getProperty(GIT_COMMIT_BRANCH_NAME);
        } catch (IOException e) {
            logger.log(Level.SEVERE,
                    "Error reading pre-built git.properties file", e);
        }
        String productionInfo = "";
        // Both keys must be present; with branch "main" and commit "a1b2c3d" the result is "main
        // (a1b2c3d)", and if either key is missing or the read fails it is "".
        if (branchName != null && commitId != null) {
            productionInfo = String.format("%s (%s)", branchName, commitId);
        }
        return productionInfo;
    }
    
    public boolean isGitServerEnabled() {
        return getJiraUtils().isGitServerEnabled();
    }
    
    public boolean isCodeReviewFeatureEnabled() {
        return getJiraUtils().isCodeReviewFeatureEnabled();
    }

    protected String getObjectJson(Object object){
        ObjectMapper objectMapper = new ObjectMapperWithEscapes();
        String result = null;
        try {
            result = objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            // On any serialization error the failure is logged and null is returned instead of a
            // JSON string.
            log.error("Can't serialize data to Json. ", e);
        }
        return result;
    }
    
}
