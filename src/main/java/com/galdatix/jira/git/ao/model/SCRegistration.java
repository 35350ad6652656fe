/*
 * Tracks the processing outcome for one revision, with a Result status and an indexed compound key
 * for lookup. Error rows point back through SCRegistrationError.getRegistration.
 * SCRegistrationImpl supplies custom behaviour for this entity.
 */
package com.galdatix.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

@Preload
@Implementation(SCRegistrationImpl.class)
public interface SCRegistration 
    extends Entity
{
    public enum Result {NOT_PROCESSED, NOT_DETECTED, DETECTED_AND_PROCESSED, DETECTED_AND_ERROR, IGNORED};

    public String getRevision();
    public void setRevision(String revision);

    public Integer getRevisionTime();
    public void setRevisionTime(Integer revisionTime);    

    public Boolean isProcessed();
    public void setProcessed(Boolean processed);

    @Indexed
    public String getRevisionCompound();
    public void setRevisionCompound(String revisionCompound);

    public Result getResult();
    public void setResult(Result result);

    /**
     * Active Objects fills this array from the SCRegistrationError rows whose registration points
     * at this entity. It is empty when no such rows exist.
     */
    @OneToMany
    public SCRegistrationError[] getErrors();   
}
