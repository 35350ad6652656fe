/*
 * Wraps a version-builder object whose class is not known at compile time and sets its name and
 * project id by reflection. The isJira7 flag passed in chooses which of two builder class names is
 * used for the method lookups.
 */
package com.galdatix.jira.git.compatibility;

import java.lang.reflect.Method;

public class CompatibilityVersionBuilder {
    private final Object versionBuilder;
    private final boolean isJira7;
    
    public CompatibilityVersionBuilder(Object versionBuilder, boolean isJira7) {
        this.isJira7 = isJira7;
        this.versionBuilder = versionBuilder;
    }
    
    /**
     * Looks up the one-argument name method on the chosen builder class and calls it on the
     * wrapped object. It returns this for chaining, or null if loading, lookup or the call fails,
     * so a chained call after a failure throws NullPointerException.
     */
    public CompatibilityVersionBuilder name(String versionName) {
        
        try {
            Class clazzVersionBuilder = getVersionBuilderClass();
            Method name = clazzVersionBuilder.getDeclaredMethod("name", String.class);
            name.invoke(versionBuilder, versionName);
            return this;
        } catch (Exception ex) {
            return null;
        }
        
    }
    
    public CompatibilityVersionBuilder projectId(Long projectId) {
        
        try {
            Class clazzVersionBuilder = getVersionBuilderClass();
            Method setProjectId = 
                    clazzVersionBuilder.getDeclaredMethod("projectId", Long.class);
            // The value returned by the underlying builder is discarded, so later calls keep
            // acting on the same wrapped object.
            setProjectId.invoke(versionBuilder, projectId);
            return this;
        } catch (Exception ex) {
            return null;
        }
        
    }
    
    public Object getVersionBuilder() {
        return versionBuilder;
    }
    
    
    /**
     * When isJira7 is true the top-level VersionBuilder is loaded, otherwise the nested
     * VersionService$VersionBuilder; a ClassNotFoundException is passed to the caller.
     */
    public Class getVersionBuilderClass() throws ClassNotFoundException {
        Class clazzVersionBuilder = isJira7 ? 
                Class.forName("com.atlassian.jira.bc.project.version.VersionBuilder") : 
                Class.forName("com.atlassian.jira.bc.project.version.VersionService$VersionBuilder");
        return clazzVersionBuilder;
    }
}
