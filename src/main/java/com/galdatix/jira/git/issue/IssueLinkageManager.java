/*
 * Keeps the plugin's own Jira issue link types in step with a classpath properties file, and
 * creates links of those types. The constructor loads one name and description triple per
 * IssueLinkageType.Type into an enum-keyed map. linkIssues does nothing for a type until Jira has
 * a link type with its configured name, and registerLinkTypesIfNeed creates that link type.
 */
package com.galdatix.jira.git.issue;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

public class IssueLinkageManager {

    private final IssueLinkTypeManager linkTypeManager;
    private final IssueLinkManager issueLinkManager;
    private final Map<IssueLinkageType.Type, IssueLinkageType> types;

    public IssueLinkageManager(IssueLinkTypeManager linkTypeManager, IssueLinkManager issueLinkManager) {
        this.linkTypeManager = linkTypeManager;
        this.issueLinkManager = issueLinkManager;
        this.types = loadTypes();
    }

    private Map<IssueLinkageType.Type, IssueLinkageType> loadTypes() {
        if (null != this.types) {
           return this.types;
        }
        EnumMap<IssueLinkageType.Type, IssueLinkageType> linkTypes = new EnumMap<IssueLinkageType.Type, IssueLinkageType>(IssueLinkageType.Type.class);
        Properties properties = new Properties();
        try {
            properties.load(getClass().getResourceAsStream("/issuelinkagetypes.properties"));
        } catch (IOException ex) {
            // A failed read leaves an empty, immutable map, so registration and linking both do
            // nothing.
            return Collections.emptyMap();
        }
        for (IssueLinkageType.Type type : IssueLinkageType.Type.values()) {
            // Derives the property key prefix, so GIT_CODE_REVIEW becomes git-code-review, read as
            // git-code-review.name, git-code-review.outward.description and
            // git-code-review.inward.description.
            String typeStr = type.name().toLowerCase().replaceAll("_", "-");
            // A missing key gives a null name or description.
            linkTypes.put(type, new IssueLinkageType(
                    properties.getProperty(typeStr + ".name"),
                    properties.getProperty(typeStr + ".outward.description"),
                    properties.getProperty(typeStr + ".inward.description")));
        }
        return linkTypes;
    }

    public void registerLinkTypesIfNeed() {
        for (IssueLinkageType type : types.values()) {
            // Matches by name only, so an existing type with that name is reused as is, even if
            // its descriptions differ.
            Collection<IssueLinkType> existent = linkTypeManager.getIssueLinkTypesByName(type.getName());
            if (existent.isEmpty()) {
                linkTypeManager.createIssueLinkType(type.getName(),
                        type.getOutwardDescription(),
                        type.getInwardDescription(), null);
            }
        }
    }

    public void linkIssues(IssueLinkageType.Type type, Long sourceIssueId, Long destinationIssueId, ApplicationUser user)
            throws CreateException {
        if (!issueLinkManager.isLinkingEnabled()) {
            return;
        }

        IssueLinkageType linkType = types.get(type);
        Long linkTypeId = null;
        if (null != linkType) {
            Collection<IssueLinkType> existent = linkTypeManager.getIssueLinkTypesByName(linkType.getName());
            if (!existent.isEmpty()) {
                // When several link types share the name, the first one returned is used.
                linkTypeId = existent.iterator().next().getId();
            }
        }

        if (null != linkTypeId) {
            try {
                // Uses sequence 0. Any failure, CreateException included, is swallowed, so the
                // caller gets no sign that a link was not made.
                issueLinkManager.createIssueLink(sourceIssueId, destinationIssueId, linkTypeId, 0L, user);
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
