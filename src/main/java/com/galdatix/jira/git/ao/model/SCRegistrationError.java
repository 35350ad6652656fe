/*
 * Holds one indexed error message for an SCRegistration and forms the many side of getErrors.
 * SCRegistrationErrorImpl supplies custom behaviour.
 */
package com.galdatix.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

@Preload
@Implementation(SCRegistrationErrorImpl.class)
public interface SCRegistrationError 
    extends Entity
{
    @Indexed
    public String getError();
    public void setError(String error);

    public SCRegistration getRegistration();
    public void setRegistration(SCRegistration registration);
}
