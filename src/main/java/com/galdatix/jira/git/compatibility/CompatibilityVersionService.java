/*
 * Calls version-service operations by reflection so that one code path works with two sets of
 * method signatures, chosen by whether the running Jira version is at least 7. The usual order is
 * newVersionBuilder, then name and projectId on the returned wrapper, then validateCreate with
 * that wrapper, then create with the validation result. Each method returns null if the lookup or
 * the call fails.
 */
package com.galdatix.jira.git.compatibility;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.galdatix.jira.git.users.JiraUserWrapper;
import com.galdatix.jira.git.utils.JiraUtils;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class CompatibilityVersionService {
    private static Logger log = Logger.getLogger(CompatibilityUserSearchService.class);
    private final VersionService versionService;
    private final boolean isJira7;
    
    public CompatibilityVersionService(VersionService versionService, JiraUtils jiraUtils) {
        this.versionService = versionService;
        // Computed once here. Every later call uses it to choose method names, the user parameter
        // type (ApplicationUser or User) and which getter supplies the user object.
        this.isJira7 = jiraUtils.isVersionGreaterOrEqualsThan(7);
    }
    
    public CompatibilityVersionBuilder newVersionBuilder() {
        
        try {
            // The factory is named newVersionBuilder when isJira7 is true and newBuilder
            // otherwise. getDeclaredMethod searches only methods declared on the runtime class
            // itself, not inherited ones.
            Method newVersionBuilder = versionService.getClass().getDeclaredMethod(isJira7 ? "newVersionBuilder" : "newBuilder");
            Object versionBuilder = newVersionBuilder.invoke(versionService);
            return new CompatibilityVersionBuilder(versionBuilder, isJira7);
        } catch (Exception e) {
            return null;
        }
        
    }

    public VersionService.VersionsResult getVersionsByProject(
            final JiraUserWrapper user, 
            @Nonnull final Project project) {
        
        try {
            // Parameter types must match the declared signature exactly, so the user class follows
            // isJira7, and the argument comes from the matching getter on the wrapper.
            Method getVersionsByProject = 
                    versionService.getClass().getDeclaredMethod("getVersionsByProject", 
                            isJira7 ? ApplicationUser.class : User.class,
                            Project.class);
            return (VersionService.VersionsResult)getVersionsByProject.invoke(versionService, 
                    isJira7 ? user.getApplicationUser() : user.getDirectoryUser(),
                    project);
        } catch (Exception e) {
            return null;
        }
    }

    public VersionService.VersionBuilderValidationResult validateCreate(
            final JiraUserWrapper user,
            CompatibilityVersionBuilder builder) {
        try {
            // The second parameter type comes from the builder's own class resolution, so the
            // builder must use the same isJira7 flag, as it does when made by newVersionBuilder.
            Method validateCreate = versionService.getClass().getDeclaredMethod("validateCreate", 
                            isJira7 ? ApplicationUser.class : User.class, builder.getVersionBuilderClass());
            return (VersionService.VersionBuilderValidationResult)validateCreate.invoke(versionService, 
                    isJira7 ? user.getApplicationUser() : user.getDirectoryUser(), 
                    builder.getVersionBuilder());
        } catch (Exception e) {
            return null;
        }
    }

    public ServiceOutcome<Version> create(
            final JiraUserWrapper user,
            VersionService.VersionBuilderValidationResult validationResult) {
        try {
            Method create = versionService.getClass().getDeclaredMethod("create", 
                            isJira7 ? ApplicationUser.class : User.class, VersionService.VersionBuilderValidationResult.class);
            // A null user wrapper throws while the user object is being picked. Like any other
            // failure here, that ends as a null return.
            return (ServiceOutcome<Version>)create.invoke(versionService, 
                    isJira7 ? user.getApplicationUser() : user.getDirectoryUser(), 
                    validationResult);
        } catch (Exception e) {
            return null;
        }
    }
    
}
