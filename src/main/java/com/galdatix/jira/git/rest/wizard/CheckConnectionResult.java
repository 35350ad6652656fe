/*
 * Carries the outcome of the GET check-connection call back to the wizard client, serialized as
 * JSON or XML from its fields. The resource creates an empty instance and passes it to the
 * connection validator, which fills it in place. The resource itself sets only usernameFromUrl,
 * and only before returning the instance.
 */
package com.galdatix.jira.git.rest.wizard;

import com.galdatix.jira.git.rest.DefaultRestResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Field access makes the annotated fields, not the getters, the XML properties. The Jackson
 * annotation lets JSON input with unknown properties be read instead of rejected.
 */
@XmlRootElement(name = "CheckConnectionResult")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckConnectionResult extends DefaultRestResponse {

    @XmlElement
    private String type;

    @XmlElement
    private String  redirect;

    @XmlElement
    private boolean needCredentials;

    @XmlElement
    private boolean needDisabledSslVerification = false;

    @XmlElement
    private boolean sshKeyNotConfigured = false;

    /**
     * Null unless the check-connection endpoint found a non-empty user on the validator after
     * checking the URL.
     */
    @XmlElement
    private String  usernameFromUrl;

    public boolean isSshKeyNotConfigured() {
	return sshKeyNotConfigured;
    }

    public void setSshKeyNotConfigured(boolean sshKeyNotConfigured) {
	this.sshKeyNotConfigured = sshKeyNotConfigured;
    }

    /**
     * No-argument constructor needed by the XML binding and by the resource, which fills the
     * instance afterwards.
     */
    public CheckConnectionResult() { }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNeedCredentials() {
        return needCredentials;
    }

    public void setNeedCredentials(boolean needCredentials) {
        this.needCredentials = needCredentials;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

	public String getUsernameFromUrl() {
		return usernameFromUrl;
	}

	public void setUsernameFromUrl(String usernameFromUrl) {
		this.usernameFromUrl = usernameFromUrl;
	}

    public boolean isNeedDisabledSslVerification() {
      return needDisabledSslVerification;
    }

    public void setNeedDisabledSslVerification(boolean needDisabledSslVerification) {
      this.needDisabledSslVerification = needDisabledSslVerification;
    }
}
