/*
 * Declares lookups of per-integration settings (endpoint, web-link type and base URL, label,
 * lozenge) keyed by IntegrationType, plus access to all integrations, the GitLab ones, and
 * conversion of a type name to an IntegrationType.
 */
package com.galdatix.jira.git.integration;

import java.util.Collection;

public interface IntegrationPropertiesHolder {

    String getEndpoint(IntegrationType service);

    String getWebLinkType(IntegrationType service);

    String getWebLinkBaseUrl(IntegrationType service);

    String getLabel(IntegrationType service);

    String getLozenge(IntegrationType integrationType, String pat);

    Collection<Integration> getIntegrations();

    Collection<Integration> getGitLabIntegrations();

    Integration getIntegrationTypeInfo(IntegrationType service);

    IntegrationType getIntegrationType(String integrationType);
}
