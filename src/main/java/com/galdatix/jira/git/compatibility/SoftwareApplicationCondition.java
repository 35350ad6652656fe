/*
 * Shows its web item only if the ApplicationRoleManager class can be loaded; params and context
 * are ignored.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class SoftwareApplicationCondition implements Condition {

    private static final String APP_MANAGER_CLASS = "com.atlassian.jira.application.ApplicationRoleManager";
    
    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context)
    {
        try
        {
            // Class.forName returns a class or throws, so only the exception gives false.
            return null != Class.forName( APP_MANAGER_CLASS );
        } catch ( ClassNotFoundException e )
        {
            return false;
        }
    }

}
