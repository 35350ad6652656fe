/*
 * Contract for building API services and web link formats for each IntegrationType, and for
 * looking up per-type endpoints, link types and labels. The nested ExternalServiceProperties
 * carries the eight connection values these builders use. It can be filled from GProperties or
 * from a GitManager and turned back into GProperties.
 */
package com.galdatix.jira.git.integration;

import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitProperties;
import com.galdatix.jira.git.GitPropertyKey;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

public interface ExternalServiceFactory {
    ExternalApiService buildApi(ExternalServiceFactory.ExternalServiceProperties props);

    @Nullable
    ViewLinkFormat buildWebLinking(IntegrationType type, String origin);

    String getEndpoint(IntegrationType externalServiceType);

    String getWebLinkType(IntegrationType externalServiceType);

    String getLabel(IntegrationType externalServiceType);

    /**
     * A mutable holder: every value can be changed after construction through its setter.
     */
    class ExternalServiceProperties {
        private IntegrationType integrationType;
        private String origin;
        private String username;
        private String password;
        private String pat;
        private boolean disableSslVerification;
        private String gitLabScanQueryParams;
        private String tfsCollection;

        public ExternalServiceProperties(@NotNull IntegrationType integrationType, String origin, String username,
                                         String password, String pat, Boolean disableSslVerification,
                                         String gitLabScanQueryParams, String tfsCollection) {
            this.integrationType = integrationType;
            this.origin = origin;
            this.username = username;
            this.password = password;
            this.pat = pat;
            // A null flag falls back to the default of GIT_DISABLE_SSL_VERIFICATION. This keeps
            // the primitive field from throwing a NullPointerException on unboxing.
            this.disableSslVerification = (disableSslVerification == null) ? GitPropertyKey.GIT_DISABLE_SSL_VERIFICATION.getDefaultBooleanValue() : disableSslVerification;
            this.gitLabScanQueryParams = gitLabScanQueryParams;
            this.tfsCollection = tfsCollection;
        }

        /**
         * Copies the same eight values from GProperties. A null SSL flag there takes the default
         * shown above.
         */
        public ExternalServiceProperties(GProperties entity) {
            this(entity.getIntegrationType(),
                    entity.getOrigin(),
                    entity.getUsername(),
                    entity.getPassword(),
                    entity.getPat(),
                    entity.isDisableSslVerification(),
                    entity.getGitLabScanQueryParams(),
                    entity.getTfsCollection());
        }

        /**
         * Copies the same eight values from a GitManager, in the same order as the GProperties
         * constructor.
         */
        public ExternalServiceProperties(GitManager manager) {
            this(manager.getIntegrationType(),
                    manager.getOrigin(),
                    manager.getUsername(),
                    manager.getPassword(),
                    manager.getPat(),
                    manager.isDisableSslVerification(),
                    manager.getGitLabScanQueryParams(),
                    manager.getTfsCollection());
        }

        /**
         * Builds a new GitProperties with all eight values. Going from GProperties to this object
         * and back keeps every value, except that a null SSL flag comes back as its default.
         */
        public GProperties toGProperties() {
            GProperties res = new GitProperties();
            res.setIntegrationType(getIntegrationType());
            res.setOrigin(getOrigin());
            res.setUsername(getUsername());
            res.setPassword(getPassword());
            res.setPat(getPat());
            res.setDisableSslVerification(isDisableSslVerification());
            res.setGitLabScanQueryParams(getGitLabScanQueryParams());
            res.setTfsCollection(getTfsCollection());
            return res;
        }

        public IntegrationType getIntegrationType() {
            return integrationType;
        }

        public void setIntegrationType(IntegrationType integrationType) {
            this.integrationType = integrationType;
        }

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getPat() {
            return pat;
        }

        public void setPat(String pat) {
            this.pat = pat;
        }

        public boolean isDisableSslVerification() {
            return disableSslVerification;
        }

        public void setDisableSslVerification(boolean disableSslVerification) {
            this.disableSslVerification = disableSslVerification;
        }

        public String getGitLabScanQueryParams() {
            return gitLabScanQueryParams;
        }

        public void setGitLabScanQueryParams(String gitLabScanQueryParams) {
            this.gitLabScanQueryParams = gitLabScanQueryParams;
        }

        public String getTfsCollection() {
            return tfsCollection;
        }

        public void setTfsCollection(String tfsCollection) {
            this.tfsCollection = tfsCollection;
        }

    }
}
