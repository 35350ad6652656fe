/*
 * Checks repository settings that come from forms or import files: root and origin paths, project
 * ids and mappings, tag filter regexes, keys, a field length and external service access. Many
 * checks pair a plain method with an overload. The plain method returns a boolean, a list or a
 * localized error text. The overload takes a line number and a ReindexProgressMonitor and records
 * a localized error there when the check fails. Origin paths are opened with JGit through
 * RootValidationUtil.
 */
package com.galdatix.jira.git.utils;

import com.atlassian.jira.project.ProjectManager;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.ImportedGitProperties;
import com.galdatix.jira.git.async.ScanningProgressMonitor;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.ReadPermissionException;
import com.galdatix.jira.git.exception.SslHandshakeException;
import com.galdatix.jira.git.exception.repository.InvalidOriginException;
import com.galdatix.jira.git.exception.repository.InvalidRootException;
import com.galdatix.jira.git.exception.repository.InvalidRootException2;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitviewer.configuration.ProjectMappingManager;
import com.galdatix.jira.git.integration.ExternalApiService;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.revisions.ReindexProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;

public class ValidationUtil {
    /**
     * The pattern must match the whole key. It allows ASCII lowercase letters, characters U+00A1
     * to U+FFFF, digits, whitespace, backslash, dot, @, colon, tilde, underscore and hyphen. ASCII
     * uppercase letters are absent, so "repo-1" passes and "Repo-1" fails.
     */
    public static final String REPOSITORY_KEY_PATTERN = "[a-z\\u00a1-\\uffff0-9\\s\\\\.@:~_-]+";

    private final I18nManager i18nManager;

    /**
     * An id whose project lookup returns null counts as invalid.
     */
    private final ProjectManager projectManager;

    /**
     * Supplies the stored project mappings of a repository when no mapped ids are passed in.
     */
    private final ProjectMappingManager projectMappingManager;

    public ValidationUtil(final I18nManager i18nManager, final ProjectManager projectManager,
            final ProjectMappingManager projectMappingManager) {
        this.i18nManager = i18nManager;
        this.projectManager = projectManager;
        this.projectMappingManager = projectMappingManager;
    }

    /**
     * Adds the error text to the monitor when there is one. A null root or an external integration
     * type always passes.
     */
    public boolean validateRoot(final String root, final Integer repositoryId, final Boolean enableFetches,
            IntegrationType integrationType, final ReindexProgressMonitor monitor) {
        final String error = validateRoot(root, repositoryId, enableFetches, integrationType);
        if (null != error) {
            monitor.addError(error);
        }

        return null == error;
    }

    /**
     * Returns null when the root is acceptable, else a localized error text. Null roots and
     * external types are not checked at all. A blank root gets the error message with or without
     * the repository id.
     */
    public String validateRoot(String root, Integer repositoryId, Boolean enableFetches,
            IntegrationType integrationType) {
        String error;
        if (root == null) {
            return null;
        }

        final boolean isExternal = integrationType != null && integrationType.isExternal();

        if (isExternal)
            return null;

        if (StringUtils.isBlank(root)) {
            error = repositoryId == null ? i18nManager
                    .getText("git.errors.you.must.specify.the.root.of.the.repository.repo.id.na") : i18nManager
                    .getText("git.errors.you.must.specify.the.root.of.the.repository.repo.id", repositoryId);
        } else {
            final File file = new File(root);

            // with fetches enabled a missing folder is created so the repository can be cloned into it
            if ((!file.exists() && Boolean.TRUE.equals(enableFetches) && !file.mkdirs())
                    || (!file.exists() && Boolean.FALSE.equals(enableFetches))) {
                // Reached when the folder is missing and either fetches are on and mkdirs fails,
                // or fetches are off. If enableFetches is null, a missing folder falls through to
                // the read check below, where canRead is false, so it gets the no-read-access
                // error.
                error = i18nManager.getText("git.errors.path.is.invalid.advice", root);
            } else {
                if (Boolean.TRUE.equals(enableFetches)) {

                    if (!file.canWrite()) {
                        error = i18nManager.getText("git.errors.path.no.write.access", root);
                    } else {
                        error = null;
                    }
                } else {
                    if (!file.canRead()) {
                        error = i18nManager.getText("git.errors.path.no.read.access", root);
                    } else {
                        error = null;
                    }
                }
            }
        }

        return error;
    }

    /**
     * Returns the existing root folder of a repository manager. It throws InvalidRootException2
     * when the root is null or missing on disk. Read and write access are not checked here.
     */
    public static File validateRoot(@Nonnull SingleGitManager repository) throws InvalidRootException {
        String root = repository.getRoot();

        if (root == null) {
            throw new InvalidRootException2(root, null);
        } else {
            final File rootFolder = new File(root);
            if (!rootFolder.exists()) {
                throw new InvalidRootException2(root, null);
            }
            return rootFolder;
        }
    }

    /**
     * A null origin or any non-null integration type passes unchecked. Otherwise the origin is
     * parsed as a Git URI. An unknown kind is rejected, a local path must hold a readable
     * repository, and other kinds pass.
     */
    public boolean validateOrigin(final String origin, final IntegrationType integrationType,
            final ReindexProgressMonitor monitor) {
        if (origin == null) {
            return true;
        }

        // Skip checks for external APIs
        if (integrationType != null) {
            return true;
        }

        try {
            final URIish uriish = new URIish(origin);
            final URIType uriType = URIType.parseUri(uriish);

            if (uriType == URIType.UNKNOWN) {
                monitor.addError(i18nManager.getText("git.error.invalid.origin", origin));
                return false;

            } else if (uriType == URIType.LOCAL) {
                RootValidationUtil.validateLocalRoot(origin);
            }
        } catch (URISyntaxException | GitPluginException ex) {
            // Parse failures and failed local repository checks are both recorded on the monitor.
            monitor.addError(ex);
            return false;
        }

        return true;
    }

    public String validateFilespaceFolderRoot(final String origin) {
        if (StringUtils.isBlank(origin)) {
            return i18nManager.getText("git.errors.you.must.specify.the.root.of.the.repository");
        }

        if (!origin.endsWith("/*") && !origin.endsWith("\\*")) {
            return i18nManager.getText("git.errors.path.should.end.with.asterisk", origin);
        }

        final String path = origin.substring(0, origin.length() - 1);
        return validateRoot(path, null, Boolean.FALSE, IntegrationType.FILESPACE);
    }

    /**
     * All unknown ids of one import line go into a single message, for example "10, 12".
     */
    public boolean validateProjects(final Collection<Long> projectIds, final int lineNumber,
            final ReindexProgressMonitor monitor) {
        final List<Long> invalidProjectIds = validateProjects(projectIds);
        if (!invalidProjectIds.isEmpty()) {
            final String ids = StringUtils.join(invalidProjectIds, ", ");
            monitor.addError(i18nManager.getText("git.import.error.invalid.project.ids.line", ids, lineNumber));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the unknown ids in input order, once per occurrence. A null collection gives an
     * empty list and so counts as valid.
     */
    public List<Long> validateProjects(final Collection<Long> projectIds) {
        final List<Long> invalidProjectIds = new ArrayList<>();

        if (projectIds == null) {
            return invalidProjectIds;
        }

        for (final Long projectId : projectIds) {
            if (projectManager.getProjectObj(projectId) == null) {
                invalidProjectIds.add(projectId);
            }
        }

        return invalidProjectIds;
    }

    /**
     * The message joins three texts with spaces: the empty-mapping text with the display name, its
     * advice, and the import line number.
     */
    public boolean validateMapping(final ImportedGitProperties loadedRepo, final int lineNumber,
            final ReindexProgressMonitor monitor) {
        if (!validateMapping(loadedRepo, loadedRepo.getMappedProjectIds())) {
            final String errorText = String.format("%s %s %s",
                    i18nManager.getText("git.error.empty.project.mapping", loadedRepo.getDisplayName()),
                    i18nManager.getText("git.error.empty.project.mapping.advice"),
                    i18nManager.getText("git.import.line.number", lineNumber));
            monitor.addError(errorText);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passes when the Git viewer is not explicitly enabled (null counts as off), when the
     * repository is global, or when mapped ids are given. Otherwise it passes only if the
     * repository already has an id with stored mappings, so a new enabled non-global repository
     * with no ids fails.
     */
    public boolean validateMapping(final GProperties repo, final Collection<Long> mappedProjectIds) {
        if (!Boolean.TRUE.equals(repo.isGitViewerEnabled()) || Boolean.TRUE.equals(repo.isGlobal())
                || CollectionUtils.isNotEmpty(mappedProjectIds)) {
            return true;
        } else {
            if (repo.getId() != null) {
                final Collection<Long> projects = projectMappingManager.getMappingProjectsForRepository(repo.getId());
                if (CollectionUtils.isNotEmpty(projects)) {
                    return true;
                }
            }

            return false;
        }
    }

    public boolean validateTagsFilter(final String tagsFilter, final int lineNumber,
            final ReindexProgressMonitor monitor) {
        if (!validateTagsFilter(tagsFilter)) {
            monitor.addError(i18nManager.getText("git.import.error.invalid.tags.filter.wrong-pattern.line", tagsFilter,
                    lineNumber));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Blank filters pass. Other filters must compile as a regex, so "release-.*" passes and "v[1"
     * fails.
     */
    public boolean validateTagsFilter(final String tagsFilter) {
        return StringUtils.isBlank(tagsFilter) || isTagsFilterPatternCorrect(tagsFilter);
    }

    private boolean isTagsFilterPatternCorrect(final String tagsPattern) {
        try {
            Pattern.compile(tagsPattern);
            return true;
        } catch (PatternSyntaxException ex) {
            return false;
        }
    }

    public boolean validateQueryString(final String queryString) {
        return true;
    }
    /**
     * Only values longer than 255 characters fail. Null and 255 characters pass, while 256
     * characters fail.
     */
    public boolean validateTfsCollection(final String tfsCollection) {
        int DEFAULT_AO_VARCHAR_LENGTH = 255;
        if(tfsCollection != null && tfsCollection.length() > DEFAULT_AO_VARCHAR_LENGTH ){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Blank keys pass. String.matches requires the whole key to fit the pattern.
     */
    public boolean validateRepositoryKey(final String repositoryKey) {
        return StringUtils.isBlank(repositoryKey) || repositoryKey.matches(REPOSITORY_KEY_PATTERN);
    }

    public boolean validateRepositoryKey(final String repositoryKey, final int lineNumber,
            final ReindexProgressMonitor monitor) {
        if (!validateRepositoryKey(repositoryKey)) {
            monitor.addError(i18nManager.getText("git.import.error.invalid.repository.key.line", repositoryKey,
                    lineNumber));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only if scan on the API built from these settings returns without throwing,
     * using a fresh ScanningProgressMonitor. It fails at once when neither a token nor a password
     * is given, and the username is not checked. Any other Throwable yields false.
     */
    public boolean validateExternalRepo(ExternalServiceFactory externalServiceFactory, IntegrationType type, String hostUrl, String username, String password,
                                        String pat, boolean disableSslVerification, String gitLabScanQueryParams, String tfsCollection) {

        // for PAT auth, username and secret is not required
        if(StringUtils.isEmpty(pat) && StringUtils.isEmpty(password)) {
           return false;
        }

        try {
            ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(type,
                    hostUrl, username, password, pat, Boolean.valueOf(disableSslVerification), gitLabScanQueryParams,
                    tfsCollection);

            ExternalApiService trackedFolderService = externalServiceFactory.buildApi(props);
            trackedFolderService.scan(new ScanningProgressMonitor());

            return true;
        } catch (SslHandshakeException ex) {
            // an ssl handshake error counts as a successful check only while 'disable ssl verification' is not set
            if (disableSslVerification) {
                return false;
            }
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public static class RootValidationUtil {

        /**
         * A path that is itself a Git directory is used directly; otherwise JGit searches from
         * root. The caller must close the returned Repository.
         */
        public static Repository initializeRepoByRoot(File root ) throws IOException {
            final RepositoryBuilder builder = new RepositoryBuilder();
            if (RepositoryCache.FileKey.isGitRepository(root, FS.DETECTED)) {
                builder.setGitDir(root);
            } else {
                // With root's parent as the ceiling, the upward search stops after root, so an
                // enclosing repository higher up is not picked up.
                builder.addCeilingDirectory(root.getParentFile()).findGitDir(root);
            }
            try {
                return builder.build();
            } catch (IllegalArgumentException e) {
                throw new IOException(root.getAbsolutePath() + " is not git directory");
            }
        }

        /**
         * Returns true only when the path exists and a repository opens from it.
         * Try-with-resources closes the repository at once, and any failure gives false.
         */
        public static boolean hasRepository(File rootPath) {
            final boolean rootExists = rootPath.exists();
            if (rootExists) {
                try (Repository repo = initializeRepoByRoot( rootPath )) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Throws for the first failing check. A missing path or a path with no repository gives
         * InvalidOriginException with the given text. An unreadable path gives
         * ReadPermissionException with the absolute path.
         */
        public static void validateLocalRoot(final String repositoryRoot) throws GitPluginException {

            final File local = new File(repositoryRoot);

            if (!local.exists()) {
                throw new InvalidOriginException(repositoryRoot);
            } else if (!local.canRead()) {
                throw new ReadPermissionException(local.getAbsolutePath());
            } else if (!hasRepository(local)) {
                throw new InvalidOriginException(repositoryRoot);
            }
        }
    }
}
