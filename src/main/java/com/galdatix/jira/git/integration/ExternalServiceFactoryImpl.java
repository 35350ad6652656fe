/*
 * Builds an ExternalApiService for each integration type, and builds view link formats by filling
 * web link templates with a repository path. Endpoints, link type keys, template base URLs and
 * labels all come from IntegrationPropertiesHolder. One GitLabApiPool is created per factory and
 * is shared by every GitLab service it builds.
 */
package com.galdatix.jira.git.integration;

import com.alnodex.common.integration.GitLabApiPool;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;
import com.galdatix.jira.git.integration.filespace.FilespaceApiService;
import com.galdatix.jira.git.integration.github.GitHubApiService;
import com.galdatix.jira.git.integration.gitlab.GitLabApiService;
import com.galdatix.jira.git.integration.microsoft.MicrosoftApiService;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.ValidationUtil;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;
import com.galdatix.jira.git.weblinks.WebLinkType;
import com.galdatix.jira.git.weblinks.WebLinkTypeManager;

import org.apache.commons.lang.StringUtils;

public class ExternalServiceFactoryImpl implements ExternalServiceFactory {

    /**
     * Maximum size handed to the GitLab pool that this factory creates.
     */
    private static final int DEFAULT_MAX_POOL_SIZE = 10;

    private final WebLinkTypeManager webLinkTypeManager;
    private final IntegrationPropertiesHolder integrationPropertiesHolder;
    private final GlobalSettingsManager globalSettingsManager;
    private final ValidationUtil validationUtil;
    private final I18nManager i18nManager;
    private final GitLabApiPool gitLabApiPool;

    /**
     * Takes the concrete IntegrationPropertiesHolderImpl but stores it under the interface type.
     */
    public ExternalServiceFactoryImpl(
            WebLinkTypeManager webLinkTypeManager,
            IntegrationPropertiesHolderImpl integrationPropertiesHolder,
            GlobalSettingsManager globalSettingsManager,
            ValidationUtil validationUtil,
            I18nManager i18nManager) {
        this.webLinkTypeManager = webLinkTypeManager;
        this.integrationPropertiesHolder = integrationPropertiesHolder;

        this.globalSettingsManager = globalSettingsManager;
        this.validationUtil = validationUtil;
        this.i18nManager = i18nManager;

        // This single pool is passed to every GitLabApiService built by buildApi.
        this.gitLabApiPool = new GitLabApiPool(DEFAULT_MAX_POOL_SIZE);
    }

    @Override
    public ExternalApiService buildApi(ExternalServiceProperties props) {

        // Switching on a null integration type throws a NullPointerException. Unlisted types throw
        // UnsupportedOperationException.
        switch (props.getIntegrationType()) {
            case FILESPACE:
                return new FilespaceApiService(props.getOrigin(),
                        props.getUsername(),
                        props.getPassword(),
                        validationUtil,
                        i18nManager);
            case GITLAB:
            case GITLAB_SERVER:
                // A null or empty pat selects legacy mode, in which the password is the credential
                // and the token flag is false. Example: pat "" sends the password, while pat "abc"
                // sends "abc" with the flag set to true.
                boolean isLegacyGitlab = StringUtils.isEmpty(props.getPat());
                return new GitLabApiService(
                        null == props.getOrigin() ? getEndpoint(props.getIntegrationType()) : props.getOrigin(),
                        props.getUsername(),
                        isLegacyGitlab ? props.getPassword() : props.getPat(), // without a personal access token the password is used
                        props.isDisableSslVerification(),
                        !isLegacyGitlab,
                        props.getGitLabScanQueryParams(),
                        gitLabApiPool,
                        globalSettingsManager,
                        i18nManager
                );
            case GITHUB:
            case GITHUB_SERVER:
                return new GitHubApiService(
                        null == props.getOrigin() ? getEndpoint(props.getIntegrationType()) : props.getOrigin(),
                        props.getUsername(),
                        props.getPassword(),
                        props.isDisableSslVerification(),
                        globalSettingsManager,
                        i18nManager);
            case VSTS:
            case TFS_SERVER:
                // The Microsoft service takes the whole properties object rather than single
                // values.
                return new MicrosoftApiService(props);
            default:
                throw new UnsupportedOperationException("External service is not supported yet");
        }
    }

    @Override
    public ViewLinkFormat buildWebLinking(IntegrationType type, String origin) {
        return buildWebLinking(type, origin, integrationPropertiesHolder, webLinkTypeManager);
    }

    /**
     * Static, so link formats can be built from explicit collaborators without a factory instance.
     */
    public static ViewLinkFormat buildWebLinking(IntegrationType type, String origin,
                                                 IntegrationPropertiesHolder integrationPropertiesHolder,
                                                 WebLinkTypeManager webLinkTypeManager) {
        switch (type) {
            case FILESPACE:
                // FILESPACE has no web links, so callers get null.
                return null;
            case GITLAB:
            case GITLAB_SERVER:
                String path = StringUtils.removeEnd(origin, ".git");
                return autoGenerateViewLinkFormat(type, path, integrationPropertiesHolder, webLinkTypeManager);
            case GITHUB:
            case GITHUB_SERVER:
                path = StringUtils.removeEnd(origin, ".git");
                return autoGenerateViewLinkFormat(type, path, integrationPropertiesHolder, webLinkTypeManager);
            case VSTS:
            case TFS_SERVER:
                return autoGenerateViewLinkFormat(type, origin, integrationPropertiesHolder, webLinkTypeManager);
            default:
                throw new UnsupportedOperationException("External service is not supported yet");
        }
    }

    private static ViewLinkFormat autoGenerateViewLinkFormat(
            IntegrationType type,
            String baseUrl,
            IntegrationPropertiesHolder integrationPropertiesHolder,
            WebLinkTypeManager webLinkTypeManager
    ) {
        // Each HTML template is written against the configured base URL. Every occurrence of that
        // base URL is replaced by the repository path, so with base B a template "B/commit/x"
        // becomes "path/commit/x".
        final String theWebLinkTypeKey = integrationPropertiesHolder.getWebLinkType(type);
        final String theWebLinkBaseUrl = integrationPropertiesHolder.getWebLinkBaseUrl(type);
        WebLinkType webLinkType = webLinkTypeManager.getByType(theWebLinkTypeKey);
        // The assert runs only with assertions enabled. Otherwise a missing link type fails with a
        // NullPointerException on getKey below.
        assert webLinkType != null;
        String path = baseUrl;

        String pathMask = theWebLinkBaseUrl;
        return new ViewLinkFormat(
                webLinkType.getKey(),
                StringUtils.replace(webLinkType.getChangesetFormatHtml(), pathMask, path),
                StringUtils.replace(webLinkType.getFileAddedFormatHtml(), pathMask, path),
                StringUtils.replace(webLinkType.getFileModifiedFormatHtml(), pathMask, path),
                StringUtils.replace(webLinkType.getFileDeletedFormatHtml(), pathMask, path),
                StringUtils.replace(webLinkType.getMergeRequestFormatHtml(), pathMask, path),
                StringUtils.replace(webLinkType.getBranchLinkFormatHtml(), pathMask, path),
                StringUtils.replace(webLinkType.getViewFormatHtml(), pathMask, path),
                webLinkType.getName()
        );
    }

    @Override
    public String getEndpoint(IntegrationType service) {
        return integrationPropertiesHolder.getEndpoint(service);
    }

    @Override
    public String getWebLinkType(IntegrationType service) {
        return integrationPropertiesHolder.getWebLinkType(service);
    }

    @Override
    public String getLabel(IntegrationType service) {
        return integrationPropertiesHolder.getLabel(service);
    }
}
