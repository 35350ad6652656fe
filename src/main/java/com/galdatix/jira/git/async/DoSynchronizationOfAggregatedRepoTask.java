/*
 * Brings the persisted sub-repositories of one aggregated repository in line with a fresh scan of
 * its external source. Scanned repositories are keyed by URI and persisted ones by origin, falling
 * back to root. Persisted keys missing from the scan are removed, and scanned URIs not yet
 * persisted are deployed as new sub-repositories. Deployment failures build up in warnings and are
 * stored as the manager's last error. Finally, external properties are refreshed on every
 * sub-repository and the last indexed date is set. BigReindexTask calls run synchronously, under a
 * cluster lock in Data Center.
 */
package com.galdatix.jira.git.async;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.GitProperties;
import com.galdatix.jira.git.gitmanager.AbstractGitManager;
import com.galdatix.jira.git.gitmanager.AggregatedGitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.gitmanager.visitors.SetExternalRepositoryProps;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.revisions.ReindexProgressMonitor;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.weblinks.ViewLinkFormat;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DoSynchronizationOfAggregatedRepoTask {
    private static final Logger log = LoggerFactory.getLogger(DoSynchronizationOfAggregatedRepoTask.class);

    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final AggregatedGitManager gitManager;
    private final ExternalServiceFactory factory;
    private final I18nManager i18nManager;

    /**
     * Collects deployment failures from createNewRepository during one run so they can be stored
     * as a single error.
     */
    private StringBuilder warnings = new StringBuilder();

    DoSynchronizationOfAggregatedRepoTask(AggregatedGitManager gitManager, MultipleGitRepositoryManager multipleGitRepositoryManage,
                                          ExternalServiceFactory factory,
                                          I18nManager i18nManager) {
        this.multipleGitRepositoryManager = multipleGitRepositoryManage;
        this.gitManager = gitManager;
        this.factory = factory;
        this.i18nManager = i18nManager;
    }

    public void run() {
        if (null == gitManager) {
            return;
        } else if (gitManager.isDisabled() && null != gitManager.getLastIndexedDate()) {
            return;
        }

        log.debug("Started sync for tracked folder {}", gitManager.getDisplayName());

        Set<ExternalRepository> actualRepositories;
        try {
            actualRepositories = multipleGitRepositoryManager.scan(gitManager);
        } catch (Exception ex) {
            // A failed scan deactivates the manager and returns before any sub-repository is
            // removed or added.
            gitManager.deactivateByException(ex);
            return;
        }

        // Keyed by URI; if two scanned repositories share a URI, the later one wins.
        Map<String, ExternalRepository> actualExternalRepos = new HashMap<>();
        for (ExternalRepository externalRepository : actualRepositories) {
            actualExternalRepos.put(externalRepository.getUri(), externalRepository);
        }
        Set<String> actualPaths = new HashSet<>(
                Collections2.transform(actualRepositories, new Function<ExternalRepository, String>() {
                    @Override
                    public String apply(@Nullable ExternalRepository repository) {
                        return repository.getUri();
                    }
                }));
        // Guava's uniqueIndex throws IllegalArgumentException if two sub-repositories map to the
        // same origin or root.
        ImmutableMap<String, SingleGitManager> persistedRepos = Maps.uniqueIndex(gitManager.getRepositories(), new Function<SingleGitManager, String>() {
            @Override
            public String apply(SingleGitManager gitManager) {
                return gitManager.getOrigin() != null ? gitManager.getOrigin() : gitManager.getRoot();
            }
        });
        ImmutableSet<String> persistedPaths = persistedRepos.keySet();

        // subtract keeps the elements of the first collection that are missing from the second.
        // For example, persisted {a, b} and scanned {b, c} give {a} to delete and {c} to add.
        Collection<String> pathsToDelete = CollectionUtils.subtract(persistedPaths, actualPaths);
        for (String path : pathsToDelete) {
            // Passes false for the flag that CleanSubReposTask passes as includeFiles.
            multipleGitRepositoryManager.removeRepository(persistedRepos.get(path).getId(), false);
            log.debug("Removed repository under {}", path);
        }

        Collection<String> pathsToAdd = CollectionUtils.subtract(actualPaths, persistedPaths);
        if (!pathsToAdd.isEmpty()) {
            IntegrationType theIntegrationType = gitManager.getIntegrationType();
            for (String path : pathsToAdd) {
                ExternalRepository externalRepository = actualExternalRepos.get(path);
                SingleGitManager manager = createNewRepository(path, theIntegrationType, externalRepository);
                if (manager == null) continue; // not deployed, or the base repository is gone

                setExternalProperties(manager, externalRepository);
            }

            // Warnings are only checked here because createNewRepository is the only place that
            // appends to them.
            final String warningMessages = warnings.toString();
            if (StringUtils.isNotEmpty(warningMessages)) {
                gitManager.setLastError(new AbstractGitManager.WarningMessageImpl(i18nManager.getText("git.scann.error.cant-add-new-tracked-repository"),
                        warningMessages));
                log.debug(warningMessages);
            }
        }
        // Runs over the current repositories, including ones just added. The lookup uses origin
        // only, so a repository without a matching origin gets null properties.
        for (SingleGitManager mng : gitManager.getRepositories()) {
            ExternalRepository externalProps = actualExternalRepos.get(mng.getOrigin());
            setExternalProperties(mng, externalProps);
        }
        // The date is set even when some deployments failed and only left warnings.
        gitManager.setLastIndexedDate(new Date());

        log.debug("Finished sync for tracked folder {}", gitManager.getDisplayName());
    }


    private void setExternalProperties(SingleGitManager manager, ExternalRepository externalRepository) {
        // Properties are applied only when the API-support flag is set and fetches are explicitly
        // enabled; a null enable flag counts as disabled.
        if (manager.isExternalRepoApiSupported() != null && Boolean.TRUE.equals(manager.getEnableFetches())) {
            SetExternalRepositoryProps.visit(manager, externalRepository);
        }
    }

    @VisibleForTesting
    SingleGitManager createNewRepository(String path, IntegrationType theIntegrationType, ExternalRepository externalRepositoryProps) {
        SingleGitManager subRepository = null;
        try {
            subRepository = multipleGitRepositoryManager.deployRepository(
                    path, gitManager.getUsername(), gitManager.getPassword(),
                    gitManager.getPat(), new ReindexProgressMonitor(), gitManager.getSshKeyId(),
                    gitManager.getId(), gitManager.isDisableSslVerification(), true);
            GProperties subRepositoryProperties = new GitProperties();
            GProperties.Util.cloneProperties(gitManager.getEntity(), subRepositoryProperties);
            ViewLinkFormat viewLinkFormat = factory.buildWebLinking(theIntegrationType, path);
            if (externalRepositoryProps.getDefaultBranch() != null) {
                subRepositoryProperties.setMainBranch(externalRepositoryProps.getDefaultBranch());
            }
            if (externalRepositoryProps.getName() != null) {
                subRepositoryProperties.setDisplayName(externalRepositoryProps.getName());
            }
            List<Long> parentProjects = multipleGitRepositoryManager.getMappingProjectsForRepository(gitManager.getId());
            multipleGitRepositoryManager.updateRepository(subRepository.getId(), subRepositoryProperties, viewLinkFormat, parentProjects);
            log.debug("Added new repository from {}", path);

            // This check runs after the sub-repository was deployed and updated, so returning null
            // here does not undo that work.
            if (multipleGitRepositoryManager.getGitManager(gitManager.getId()) == null) {
                log.debug("Base repository is not present anymore, cancel repo scanning {}", gitManager.getDisplayName());
                return null;
            }
        } catch (Throwable ex) {
            warnings.append("Сan't auto-deploy a new repository ").append(path).append("\n").append(ExceptionUtils.getStackTrace(ex)).append("\n\n");
        }
        return subRepository;
    }
}
