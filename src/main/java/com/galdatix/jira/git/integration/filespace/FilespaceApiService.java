/*
 * Treats a local folder as a collection of git repositories. The constructor trims the last
 * character of the host path, and scan checks each direct child of that folder with JGit. Every
 * child that opens as a repository becomes an ExternalRepository with a "FILESPACE:<git dir path>"
 * id, and progress is reported to the monitor per child. customizeParams sets the repository root
 * from the origin and turns fetches off. No RepoApi is offered for this type.
 */
package com.galdatix.jira.git.integration.filespace;

import com.galdatix.jira.git.GProperties;
import com.galdatix.jira.git.async.ScanningProgressMonitor;
import com.galdatix.jira.git.exception.GitPluginException;
import com.galdatix.jira.git.exception.repository.InvalidRootException;
import com.galdatix.jira.git.integration.ExternalApiService;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.integration.RepoApi;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.utils.I18nManager;
import com.galdatix.jira.git.utils.ValidationUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jgit.lib.Repository;

public class FilespaceApiService implements ExternalApiService {
    private static Logger log = Logger.getLogger(FilespaceApiService.class);
    /**
     * Kept untrimmed so validate and clone work from the value as given.
     */
    private final String initialHostUrl;
    private String hostUrl;
    private final String username;
    private final String password;
    private final ValidationUtil validationUtil;
    private final I18nManager i18nManager;

    public FilespaceApiService(String hostUrl, String username, String password, ValidationUtil validationUtil, I18nManager i18nManager) {
        this.initialHostUrl = hostUrl;
        // Drops the final character, e.g. "/data/repos/" becomes "/data/repos"; an empty host URL
        // throws StringIndexOutOfBoundsException here.
        this.hostUrl =  new String(hostUrl.substring(0, hostUrl.length() - 1));
        this.username = username;
        this.password = password;
        this.validationUtil = validationUtil;
        this.i18nManager = i18nManager;
    }

    @Override
    public void validate() throws GitPluginException {
        // A non-null result is the validation message; the exception reports the trimmed path.
        final String error = validationUtil.validateFilespaceFolderRoot(this.initialHostUrl);
        if (null != error) {
            throw new InvalidRootException(this.hostUrl, error);
        }
    }

    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) {
        final File parent = new File(this.hostUrl);
        final Set<ExternalRepository> repos = new HashSet<>();
        // A missing path, a path that is not a directory, or an unreadable listing returns an
        // empty set without starting the monitor task.
        if (!parent.isDirectory()) return repos;
        File[] files = parent.listFiles();
        if (null == files) return repos;
        int processedFolders = 0;
        monitor.beginTask(i18nManager.getText("git.scann.tracked-folders.progress"), files.length);
        for (File child : files) {
            // The repository is closed when each iteration ends. Children that are not git
            // repositories throw IOException, are logged at debug level and skipped.
            try (final Repository repository = ValidationUtil.RootValidationUtil.initializeRepoByRoot(child)) {
                ExternalRepository externalRepository = new ExternalRepository(String.format("%s:%s", IntegrationType.FILESPACE.name(), repository.getDirectory().getAbsolutePath()), null, repository.getDirectory().getAbsolutePath());
                repos.add(externalRepository);
            } catch (IOException e) {
                log.debug("Attempt to define git repo in " + child.getAbsolutePath() + " failed");
            }
            // With 3 children, after the first one the result is round(1/3 × 10000) / 100 = 3333 /
            // 100 = 33.33.
            ++ processedFolders;
            // Percentage of processed folders, rounded to two decimals
            Double pcnt = Math.round((double) processedFolders / (double) files.length * 10000.0) / 100.0;
            monitor.update(pcnt);
        }
        monitor.endTask();
        return repos;
    }

    @Override
    public void customizeParams(GProperties props) {
        // For example, origin "/data/repos/" gives root "/data/repos", while hostUrl takes the
        // full origin with its trailing character.
        props.setRoot(props.getOrigin().substring(0, props.getOrigin().length() - 1));
        props.setEnableFetches(Boolean.FALSE);
        this.hostUrl = props.getOrigin();
    }

    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        // Returns null, so no RepoApi is offered for filespace folders.
        return null;
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        return null;
    }

    @Override
    public ExternalApiService clone(String userPat) {
        // The token replaces the password. The untrimmed initial URL is passed so the new
        // constructor trims it once again, the same way.
        return new FilespaceApiService(initialHostUrl, username, userPat, validationUtil, i18nManager);
    }

}
