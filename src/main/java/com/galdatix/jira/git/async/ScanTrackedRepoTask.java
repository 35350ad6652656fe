/*
 * Asks an external service, described by the given properties, which repositories it holds, and
 * publishes their URIs to an analyser registered under the task UUID. The finished flag is set in
 * a finally block, so progress readers always see the scan end, whether it succeeded or failed. An
 * SSL handshake failure also marks the analyser so that SSL verification can be turned off.
 */
package com.galdatix.jira.git.async;

import com.galdatix.jira.git.exception.SslHandshakeException;
import com.galdatix.jira.git.integration.ExternalApiService;
import com.galdatix.jira.git.integration.ExternalServiceFactory;
import com.galdatix.jira.git.integration.model.ExternalRepository;
import com.galdatix.jira.git.revisions.AnalysersHistoryCache;
import com.galdatix.jira.git.utils.I18nManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanTrackedRepoTask extends AsyncTask {
    protected static final int DEFAULT_REPO_ID = 0;

    private static final Logger log = LoggerFactory.getLogger(ScanTrackedRepoTask.class);

    private final ExternalServiceFactory.ExternalServiceProperties props;
    private final ExternalServiceFactory externalServiceFactory;
    private final AnalysersHistoryCache analysersHistory;
    private final I18nManager i18nManager;

    private ScanningProgressAnalyser taskAnalyser;
    private ScanningProgressMonitor taskMonitor;

    public ScanTrackedRepoTask(ExternalServiceFactory.ExternalServiceProperties repositoryProps,
                               ExternalServiceFactory externalServiceFactory,
                               AnalysersHistoryCache analysersHistoryCache, I18nManager i18nManager) {
        super(DEFAULT_REPO_ID);

        this.props = repositoryProps;
        this.externalServiceFactory = externalServiceFactory;
        this.analysersHistory = analysersHistoryCache;
        this.i18nManager = i18nManager;
    }

    @Override
    Integer getCurrentProcessingRepoId() {
        return DEFAULT_REPO_ID;
    }

    @Override
    public void run() {
        taskAnalyser = createMonitor(getUuid());

        setMonitorMessage(i18nManager.getText("git.scann.starting"));
        try {
            // The assert only has an effect when assertions are enabled with -ea; otherwise a null
            // type reaches buildApi.
            assert props.getIntegrationType() != null;
            ExternalApiService trackedFolderService = externalServiceFactory.buildApi(props);
            // Validation comes before the scan; any failure goes to the catch blocks and skips
            // setPaths.
            trackedFolderService.validate();

            Set<String> paths = extractUris(trackedFolderService.scan(taskMonitor));
            taskAnalyser.setPaths(paths);
        } catch(SslHandshakeException ex){
            taskAnalyser.setDisableSslVerification(true);
            taskMonitor.addError(ex);
        } catch (Throwable ex) {
            log.error("Error scanning repository " + props.getOrigin(), ex);
            taskMonitor.addError(ex);
        } finally {
            taskAnalyser.setFinished(true);
        }
    }

    private Set<String> extractUris(Collection<ExternalRepository> repos) {
        // A set, so duplicate URIs from the service collapse to one path.
        final Set<String> reposUris = new HashSet<String>(repos.size());
        for (ExternalRepository repo : repos) {
            reposUris.add(repo.getUri());
        }
        return reposUris;
    }

    /**
     * The analyser is created here and then registered. If registration throws, the task still
     * reports into an analyser that is not in the cache.
     */
    private ScanningProgressAnalyser createMonitor(UUID uuid) {
        ScanningProgressAnalyser res = new ScanningProgressAnalyser();
        try {
            analysersHistory.setAnalyser(uuid.toString(), res);
        } catch (Throwable e) {
            log.error("Can't create task monitor");
        }
        return res;
    }

    /**
     * Each call swaps in a new monitor, so errors added later belong to the most recent message.
     */
    private void setMonitorMessage(String message) {
        taskMonitor = new ScanningProgressMonitor();
        taskAnalyser.updateParameters(1, 0, 0, taskMonitor);
        taskMonitor.beginTask(message, 0);
    }
}
