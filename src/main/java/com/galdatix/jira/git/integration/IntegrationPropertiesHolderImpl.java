/*
 * Loads "/integrations.properties" from the classpath once, in the constructor, into an
 * insertion-ordered map of Integration entries. The map key is the upper-cased prefix with hyphens
 * turned into underscores, which matches IntegrationType constant names. Every getter looks up
 * that map by the type's name, so a type with no entry in the file makes get return null and the
 * getter throw NullPointerException.
 */
package com.galdatix.jira.git.integration;

import com.google.common.collect.Collections2;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class IntegrationPropertiesHolderImpl implements IntegrationPropertiesHolder {
    /**
     * Filled only during construction; its iteration order follows the order of prefixes in the
     * "types" property.
     */
    private Map<String, Integration> integrations;

    public IntegrationPropertiesHolderImpl() {
        this.initIntegrationTypes();
    }

    /**
     * Reads the "types" property as a whitespace-separated list of prefixes, then for each prefix
     * reads the "<prefix>.label", ".endpoint", ".weblinking", ".weblinking.baseurl", ".lozenge"
     * and ".key" properties.
     */
    private Map<String, Integration> initIntegrationTypes() {
        integrations = new LinkedHashMap<>();
        Properties properties = new Properties();

        try {
            properties.load(getClass().getResourceAsStream("/integrations.properties"));
        } catch (IOException ex) {
            // If loading fails with an IOException, the field stays the empty map created above,
            // so the integration collections come back empty.
            return Collections.EMPTY_MAP;
        }

        String types = properties.getProperty("types");
        String[] typesArg = types.split("\\s+");

        for (String prefix : typesArg) {
            // For example, prefix "gitlab-server" gives the map key "GITLAB_SERVER", while the
            // stored type keeps its hyphen as "GITLAB-SERVER".
            String integrationType = prefix.toUpperCase().replaceAll("-", "_");
            String name = properties.getProperty(prefix + ".label");
            String endpoint = properties.getProperty(prefix + ".endpoint");
            String webLinkType = properties.getProperty(prefix + ".weblinking");
            String webLinkBaseUrl = properties.getProperty(prefix + ".weblinking.baseurl");
            String lozenge = properties.getProperty(prefix + ".lozenge");
            String key = properties.getProperty(prefix + ".key");

            integrations.put(
                    integrationType,
                    new Integration(
                            prefix.toUpperCase(),
                            name,
                            endpoint,
                            webLinkType,
                            webLinkBaseUrl,
                            lozenge,
                            key));
        }

        return integrations;
    }

    @Override
    public String getEndpoint(IntegrationType service) {
        return integrations.get(service.toString()).getEndpoint();
    }

    @Override
    public String getWebLinkType(IntegrationType service) {
        return integrations.get(service.toString()).getWebLinkType();
    }

    @Override
    public String getWebLinkBaseUrl(IntegrationType service) {
        return integrations.get(service.toString()).getWebLinkTypeBaseUrl();
    }

    @Override
    public String getLabel(IntegrationType service) {
        return integrations.get(service.toString()).getLabel();
    }

    @Override
    public String getLozenge(IntegrationType integrationType, String pat) {
        // A GitLab server with an empty or null personal access token uses the lozenge of the
        // "GITLAB_SERVER_LEGACY" entry. Any other case uses the lozenge of the type's own entry.
        return IntegrationType.GITLAB_SERVER.equals(integrationType) && StringUtils.isEmpty(pat) ?
               integrations.get(IntegrationType.GITLAB_SERVER_LEGACY).getLozenge() :
               integrations.get(integrationType.toString()).getLozenge();
    }

    @Override
    public Collection<Integration> getIntegrations() {
        return integrations.values();
    }

    @Override
    public Collection<Integration> getGitLabIntegrations() {
        // Guava returns a live filtered view of the map values, not a copy.
        return Collections2.filter(getIntegrations(), Integration.FILTER_GITLAB_SERVICES);
    }

    @Override
    public Integration getIntegrationTypeInfo(IntegrationType service) {
        // Returns a copy, so callers can change it without altering the stored entry.
        return integrations.get(service.toString()).clone();
    }

    @Override
    public IntegrationType getIntegrationType(String integrationType) {
        // Maps the legacy string alias to GITLAB_SERVER. Any other name goes to valueOf, which
        // throws IllegalArgumentException for unknown names.
        if (IntegrationType.GITLAB_SERVER_LEGACY.equals(integrationType)) {
            return IntegrationType.GITLAB_SERVER;
        }
        return IntegrationType.valueOf(integrationType);
    }

}
