/*
 * Immutable pair of commit-email flags, the user's own choice and the global setting, handed to
 * profile templates and serialized to JSON. Unknown JSON properties are ignored on reading, and
 * XML binding reads the fields directly rather than the getters.
 */
package com.galdatix.jira.git.users.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class UserProfileData {
    private final boolean sendCommitEmails;
    private final boolean globalSendCommitEmails;

	public UserProfileData(boolean sendCommitEmails, boolean globalSendCommitEmails) {
		this.sendCommitEmails = sendCommitEmails;
        this.globalSendCommitEmails = globalSendCommitEmails;
	}

    public boolean getSendCommitEmails() {
        return sendCommitEmails;
    }

    public boolean getGlobalSendCommitEmails() {
		return globalSendCommitEmails;
	}
}
