/*
 * Value holder for one Jira issue link type: its name and the outward and inward descriptions
 * shown on each side of a link.
 */
package com.galdatix.jira.git.issue;

public class IssueLinkageType {

    /**
     * Each constant names a property key prefix in IssueLinkageManager, lower-cased with
     * underscores turned to hyphens.
     */
    public enum Type {
        GIT_CODE_REVIEW
    }

    private String name;
    private String outwardDescription;
    private String inwardDescription;


    public IssueLinkageType(String name, String outwardDescription, String inwardDescription) {
        this.name = name;
        this.outwardDescription = outwardDescription;
        this.inwardDescription = inwardDescription;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOutwardDescription() {
        return outwardDescription;
    }

    public void setOutwardDescription(String outwardDescription) {
        this.outwardDescription = outwardDescription;
    }

    public String getInwardDescription() {
        return inwardDescription;
    }

    public void setInwardDescription(String inwardDescription) {
        this.inwardDescription = inwardDescription;
    }
}
