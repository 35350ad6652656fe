/*
 * Gathers every input the background clone needs into one object, which the wizard resource builds
 * after validation and hands to the clone runnable. Wrapper types let doCheckOnly and
 * keyAssociation be absent, while disableSslVerification defaults to false. keyAssociation and
 * keySource are alternatives: when a stored key id is set the resource passes a null keySource,
 * otherwise keySource holds the key text.
 */
package com.galdatix.jira.git.rest.wizard;

import javax.xml.bind.annotation.XmlElement;

public class CloneParams {

    @XmlElement
    private String  origin;

    @XmlElement
    private Boolean doCheckOnly;

    @XmlElement
    private Integer keyAssociation;

    /**
     * Holds the private key text itself, not a file name, and is null whenever keyAssociation
     * identifies a stored key.
     */
    @XmlElement
    private String  keySource;

    @XmlElement
    private String  username;

    /**
     * When a stored key is chosen and no key text was sent, the resource fills this from the
     * stored key rather than from the form.
     */
    @XmlElement
    private String  passphrase;

    @XmlElement
    private String  password;

    @XmlElement
    private boolean disableSslVerification;

    /**
     * No-argument constructor for the XML binding, which sets the fields afterwards.
     */
    public CloneParams() {
    }

    public CloneParams(final String origin, final Boolean doCheckOnly,
	    final Integer keyAssociation, final String keySource,
	    final String username, final String passphrase,
	    final String password, final boolean disableSslVerification) {
	this.origin = origin;
	this.doCheckOnly = doCheckOnly;
	this.keyAssociation = keyAssociation;
	this.keySource = keySource;
	this.username = username;
	this.passphrase = passphrase;
	this.password = password;
	this.disableSslVerification = disableSslVerification;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Boolean getDoCheckOnly() {
        return doCheckOnly;
    }

    public void setDoCheckOnly(Boolean doCheckOnly) {
        this.doCheckOnly = doCheckOnly;
    }

    public Integer getKeyAssociation() {
        return keyAssociation;
    }

    public void setKeyAssociation(Integer keyAssociation) {
        this.keyAssociation = keyAssociation;
    }

    public String getKeySource() {
        return keySource;
    }

    public void setKeySource(String keySource) {
        this.keySource = keySource;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getDisableSslVerification() {
        return disableSslVerification;
    }

    public void setDisableSslVerification(boolean disableSslVerification) {
        this.disableSslVerification = disableSslVerification;
    }
}
