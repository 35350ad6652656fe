/*
 * Request body holding one string value. It has no setter, so value is filled through the field,
 * which XmlAccessorType FIELD makes the bound property.
 */
package com.galdatix.jira.git.rest.repository;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatRequest {
    @XmlElement
    String value;

    public String getValue() {
        return value;
    }
}
