/*
 * Derives a display status for a repository, and short progress messages for one repository or for
 * all of them, from the state of the revision indexer, the async processor and the repository's
 * own error records. getRepoStatus does the core work, and prepareDetailStatusMessage falls back
 * to it when the progress monitor has no messages. The indexer and async queues are fetched the
 * first time getRepoStatus reaches its queue check, then reused for every later call on the same
 * instance. So one calculator reflects the queues as they stood at that moment.
 */
package com.galdatix.jira.git.gitmanager;

import com.google.common.collect.Collections2;
import com.galdatix.jira.git.async.AsyncProcessor;
import com.galdatix.jira.git.integration.IntegrationType;
import com.galdatix.jira.git.revisions.ReindexProgressMonitor;
import com.galdatix.jira.git.revisions.RevisionIndexer;
import com.galdatix.jira.git.utils.I18nManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class GitManagerStatusCalculator {

    private final RevisionIndexer revisionIndexer;
    private final AsyncProcessor asyncProcessor;
    /**
     * Null until first needed; once set, this class never refreshes either queue, so a new
     * calculator is needed to see changed queues.
     */
    private Collection<Integer> queuedInIndexerRepoIds = null;
    private Collection<Integer> queuedInAsyncRepoIds = null;

    public GitManagerStatusCalculator(RevisionIndexer revisionIndexer, AsyncProcessor asyncProcessor) {
        this.revisionIndexer = revisionIndexer;
        this.asyncProcessor = asyncProcessor;
    }

    /**
     * Static, so it needs no calculator instance. It gives the all-pending text only when the
     * indexer is not running and the async processor has no current repository; either one being
     * active gives the busy text.
     */
    public static String getRepositoriesProcessingStatusMessage(RevisionIndexer revisionIndexer, AsyncProcessor asyncProcessor, I18nManager i18nManager) {
        if (!revisionIndexer.isRunning() && asyncProcessor.getCurrentHandlingRepoId() == null)
            return i18nManager.getText("git.repository.indexing.pending.all");
        else
            return i18nManager.getText("git.repository.indexing.busy");
    }

    /**
     * Returns the monitor's own message map unchanged when it has entries. Otherwise it builds a
     * fresh map with one message, chosen in this order: the repository the monitor is indexing,
     * then the status of repoId, then the overall processing message. A value of 0 marks an active
     * indexing line and null marks plain text. Example: an empty monitor, no current repository
     * and repoId 5 whose status is UPDATED give one pending entry for repository 5 mapped to null.
     */
    public Map<String, Double> prepareDetailStatusMessage(ReindexProgressMonitor monitor, MultipleGitRepositoryManager manager, I18nManager i18nManager, @Nullable Integer repoId) {
        Map<String, Double> messages = monitor.getMessages();
        Integer currentRepoId = monitor.getCurrentIndexingRepoId();
        String currentRepoName = null;

        // An id of 0 is treated the same as no current repository.
        if (currentRepoId != null && currentRepoId != 0)
            currentRepoName = manager.getRepoNameById(currentRepoId);

        if (!messages.isEmpty()) {
            return messages;
        } else {
            messages = new HashMap<String, Double>();

            if (currentRepoName != null) {
                messages.put(i18nManager.getText("git.repository.indexing", currentRepoName), 0D);
            } else if (repoId != null) {
                // Passes false so child errors are not merged; only the type and details key are
                // used here.
                RepositoryStatus status = getRepoStatus(manager.getGitManager(repoId), revisionIndexer, asyncProcessor, false);
                switch (status.getType()) {
                    case INDEXING:
                        messages.put(i18nManager.getText("git.repository.indexing", manager.getGitManager(repoId).getDisplayName()), 0D);
                        break;
                    case UPDATED:
                        messages.put(i18nManager.getText("git.repository.indexing.pending", manager.getGitManager(repoId).getDisplayName()), null);
                        break;
                    default:
                        // Statuses built without a details key, such as DISABLED or ERROR, end up
                        // as an empty-string entry.
                        String localizedMessage = StringUtils.isEmpty(status.getDetailsMessageKey()) ? "" : i18nManager.getText(status.getDetailsMessageKey());
                        messages.put(localizedMessage ,null);
                        break;
                }
            } else {
                messages.put(getRepositoriesProcessingStatusMessage(revisionIndexer, asyncProcessor, i18nManager), null);
            }
        }

        return messages;
    }

    /**
     * Checks run in a fixed order and the first match wins: disabled, indexing, scanning, queued,
     * never-indexed, no sub-repositories, then the combined state of the sub-repositories. Moving
     * a check changes which status wins when several hold; for example, a repository that is both
     * queued and has failing children reports QUEUED. With withAllErrorsMessages set, the returned
     * error merges the parent's error with every failing child's error.
     */
    public RepositoryStatus getRepoStatus(GitManager repository, RevisionIndexer revisionIndexer, AsyncProcessor asyncProcessor, boolean withAllErrorsMessages){

        if (repository.isDisabled()){
            return new RepositoryStatus(RepositoryStatus.Type.DISABLED, AbstractGitManager.NoneErrorMessage.INSTANCE);
        }
        Collection<SingleGitManager> repositories = repository.getRepositories();
        // A lazy Guava view over getRepositories(), evaluated again on each contains call.
        Collection<Integer> ids = Collections2.transform(repositories, GitManager.COLLECT_KEYS);

        final Integer currentProcessingRepoId = revisionIndexer.getCurrentIndexingRepoId();
        // INDEXING needs the indexer to be running on an id derived from getRepositories(); the
        // repository's own id counts only if it appears there.
        if (revisionIndexer.isRunning() && ids.contains(currentProcessingRepoId)){
            return new RepositoryStatus(RepositoryStatus.Type.INDEXING, AbstractGitManager.NoneErrorMessage.INSTANCE);
        } else if (isAggregated(repository) && Objects.equals(asyncProcessor.getCurrentHandlingRepoId(), repository.getId())) {
            return new RepositoryStatus(RepositoryStatus.Type.SCANNING, AbstractGitManager.NoneErrorMessage.INSTANCE, "git.repository.scanning");
        } else {
            if (queuedInIndexerRepoIds == null )
                queuedInIndexerRepoIds = revisionIndexer.getQueuedRepositories();
            if (queuedInAsyncRepoIds == null)
                queuedInAsyncRepoIds = asyncProcessor.getQueuedRepositories();
            // A repository counts as queued in the indexer if its own id or any sub-repository id
            // is queued there; for the async processor only its own id counts.
            boolean isQueuedInIndexer = queuedInIndexerRepoIds.contains(repository.getId()) || hasQueuedSubRepositories(repository, queuedInIndexerRepoIds);
            boolean isQueuedInAsyncProcessor = queuedInAsyncRepoIds.contains(repository.getId());

            if (isQueuedInIndexer
                    || isQueuedInAsyncProcessor) {
                return new RepositoryStatus(RepositoryStatus.Type.QUEUED, AbstractGitManager.NoneErrorMessage.INSTANCE, "git.repository.indexing.busy");
            } else if (repository.getLastIndexedDate() == null
                && repositories.isEmpty()
                && AbstractGitManager.NoneErrorMessage.INSTANCE.equals(repository.getLastError())) {

                // it is never indexed, has no repositories
                // and does not have any error messages
                return new RepositoryStatus(RepositoryStatus.Type.QUEUED, AbstractGitManager.NoneErrorMessage.INSTANCE, "git.repository.indexing.busy");
            } else if (repositories.isEmpty()) {
                // With no sub-repositories and no error the result is NOT_FOUND; any other last
                // error makes it ERROR carrying that error.
                if (repository.getLastError() == AbstractGitManager.NoneErrorMessage.INSTANCE){
                    //no subrepositories found, no error
                    return new RepositoryStatus(RepositoryStatus.Type.NOT_FOUND, AbstractGitManager.NoneErrorMessage.INSTANCE, "git.repository.indexing.norepos");
                } else {
                    //no subrepositories, the repository itself has an error
                    return new RepositoryStatus(RepositoryStatus.Type.ERROR, repository.getLastError());
                }
            } else {
                GitManager.ErrorMessage parentErrorMessage = repository.getLastError();
                List<GitManager.ErrorMessage> allErrors = new ArrayList<GitManager.ErrorMessage>();
                // The parent's error joins the merged list only when it has text.
                if (parentErrorMessage != null && StringUtils.isNotEmpty(parentErrorMessage.getMessage())) {
                    allErrors.add(parentErrorMessage);
                }
                boolean allSuccess = true;
                boolean allInError = true;
                GitManager.ErrorMessage anyChildErrorMessage = null;
                GitManager.ErrorMessage errorMessage = null;
                // Each failing child clears allSuccess and each clean child clears allInError, so
                // anyChildErrorMessage ends as the last failing child in iteration order. Example:
                // three children where only the second fails give allSuccess false and allInError
                // false, so the result is a WARNING carrying the second child's error.
                for (SingleGitManager repo : repositories) {
                    errorMessage = repo.getLastError();
                    if (StringUtils.isNotEmpty(errorMessage.getMessage())) {
                        //Error
                        allSuccess = false;
                        anyChildErrorMessage = errorMessage;
                        // Keeps an entry that is the parent itself from being listed a second time
                        // next to the parent error added above.
                        if (withAllErrorsMessages && repo != repository) {
                            allErrors.add(anyChildErrorMessage);
                        }
                    } else {
                        //success
                        allInError = false;
                    }
                }
                if (withAllErrorsMessages) {
                    // Replaces the single child error with the merged one, which may include the
                    // parent's error; an empty list gives NoneErrorMessage.
                    anyChildErrorMessage = convertToOneError(allErrors);
                }
                // Reached only with at least one child, so this means every child failed.
                if (allInError) {
                    return new RepositoryStatus(RepositoryStatus.Type.ERROR, anyChildErrorMessage);
                } else {
                    // Here every child succeeded, so the parent decides. A WARNING-type parent
                    // error gives WARNING and any other parent error gives ERROR. With no parent
                    // error, an active repository gives UPDATED and an inactive one gives ERROR
                    // with no message.
                    if (allInError || allSuccess) {
                        //success
                        if (parentErrorMessage != null && !StringUtils.isEmpty(parentErrorMessage.getMessage())) {
                            if (RepositoryStatus.Type.WARNING == parentErrorMessage.getErrorType()){
                                return new RepositoryStatus(RepositoryStatus.Type.WARNING, parentErrorMessage);
                            }
                            return new RepositoryStatus(RepositoryStatus.Type.ERROR, parentErrorMessage);
                        } else if(repository.isActive()) {
                            return new RepositoryStatus(RepositoryStatus.Type.UPDATED, AbstractGitManager.NoneErrorMessage.INSTANCE);
                        } else {
                            return new RepositoryStatus(RepositoryStatus.Type.ERROR, AbstractGitManager.NoneErrorMessage.INSTANCE);
                        }
                    } else {
                        //warning
                        return new RepositoryStatus(RepositoryStatus.Type.WARNING, anyChildErrorMessage);
                    }

                }
            }
        }
    }

    /**
     * Zero errors give NoneErrorMessage and one error is returned as is. Two or more become one
     * warning titled Several errors whose text joins each full message followed by a blank line,
     * so errors A and B give A, a blank line, B, a blank line.
     */
    private GitManager.ErrorMessage convertToOneError(List<GitManager.ErrorMessage> allErrors) {
        if (allErrors.size() == 0) {
            return AbstractGitManager.NoneErrorMessage.INSTANCE;
        } else if (allErrors.size() == 1) {
            return allErrors.get(0);
        } else {
            StringBuilder builder = new StringBuilder();
            for (GitManager.ErrorMessage error : allErrors) {
                builder.append(error.getFullMessage()).append("\n\n");
            }
            String fullMessage = builder.toString();
            return new AbstractGitManager.WarningMessageImpl("Several errors", fullMessage);
        }
    }

    private static boolean hasQueuedSubRepositories(GitManager repository, Collection<Integer> queuedInIndexerRepoIds) {
        Collection<SingleGitManager> subRepos = repository.getRepositories();
        for (SingleGitManager singleGitManager : subRepos) {
            // Null sub-repository entries are skipped rather than matched.
            if (singleGitManager != null && queuedInIndexerRepoIds.contains(singleGitManager.getId()))
                return true;
        }

        return false;
    }

    private static boolean isAggregated(GitManager repository) {
        // A null integration type counts as not aggregated.
        return repository.getIntegrationType() != null
                &&(repository.getIntegrationType().isExternal() || repository.getIntegrationType() == IntegrationType.FILESPACE);
    }
}
