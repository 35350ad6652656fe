/*
 * Records one registration row per commit, keyed by revision and time, and moves it from pending
 * to an outcome. registerCommit and ignoreCommit both go through createCommit, which does nothing
 * if a row for the same revision and time already exists. markCommitProcessed later sets the
 * processed flag and a result, then attaches one error row per message. getUnprocessedCommits
 * returns the rows whose processed flag is still false. Every single-commit lookup goes through
 * getSmartCommit, which matches on a compound column rather than on revision and time separately.
 */
package com.galdatix.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.galdatix.jira.git.ao.model.SCRegistration;
import com.galdatix.jira.git.ao.model.SCRegistrationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class SmartCommitsDaoImpl implements SmartCommitsDao
{
    private final ActiveObjects ao;

    public SmartCommitsDaoImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    public void registerCommit(String revision, Integer revisionTime)
    {
        createCommit(revision, revisionTime, Boolean.FALSE);
    }

    public void unregisterCommit(String revision, Integer revisionTime)
    {
        SCRegistration existing = getSmartCommit(revision, revisionTime);
        if(existing != null)
            ao.delete(existing);
    }

    public void markCommitProcessed(String revision, Integer revisionTime, boolean managed, boolean error, String[] errorMessages)
    {
        SCRegistration registration = getSmartCommit(revision, revisionTime);

        // An unknown revision and time pair is skipped entirely, so any error messages passed with
        // it are not stored.
        if(null != registration)
        {
            registration.setProcessed(Boolean.TRUE);
            // managed and error pick the outcome: managed with error gives DETECTED_AND_ERROR,
            // managed without it gives DETECTED_AND_PROCESSED, and unmanaged gives NOT_DETECTED
            // regardless of error.
            if(managed)
            {
                registration.setResult(
                        error ?
                                SCRegistration.Result.DETECTED_AND_ERROR :
                                SCRegistration.Result.DETECTED_AND_PROCESSED);

            }
            else
            {
                registration.setResult(SCRegistration.Result.NOT_DETECTED);
            }
            registration.save();

            // Each message becomes its own error row linked to the saved registration; an empty
            // array adds none.
            for(String error_message : errorMessages)
            {
                SCRegistrationError registrationError = ao.create(SCRegistrationError.class);
                registrationError.setError(error_message);
                registrationError.setRegistration(registration);
                registrationError.save();
            }
        }
    }

    public List<SCRegistration> getUnprocessedCommits()
    {
        // Rows from ignoreCommit are created with processed set to true, so only registered
        // commits not yet marked show up here.
        Query query = Query.select().where("PROCESSED = ?", Boolean.FALSE);
        SCRegistration[] registrations = ao.find(SCRegistration.class, query);
        // Arrays.asList wraps the result array, so the returned list has a fixed size.
        return Arrays.asList(registrations);
    }

    @Override
    public SCRegistration getSmartCommit(String revision, Integer revisionTime)
    {
        // The key is revision and time joined by an underscore, so revision "abc" at time 1500 is
        // looked up as "abc_1500".
        Query query = Query.select().where("REVISION_COMPOUND = ?", String.format("%s_%s", revision, revisionTime ));
        List<SCRegistration> registrations = fetchByQuery(query);
        // If several rows match, only the first is used; it is reloaded with ao.get by its id, and
        // that loaded entity is what callers save or delete.
        return registrations.size() > 0 ? ao.get(SCRegistration.class, registrations.get(0).getID()) : null;
    }

    public void ignoreCommit(String commitId, Integer commitTime)
    {
        createCommit(commitId, commitTime, Boolean.TRUE);
    }

    private List<SCRegistration> fetchByQuery(Query query)
    {
        final List<SCRegistration> result = new ArrayList<SCRegistration>();

        ao.stream(SCRegistration.class, query, new EntityStreamCallback<SCRegistration, Integer>() {
            @Override
            public void onRowRead(SCRegistration registration)
            {
                result.add(registration);
            }
        });
        return result;
    }

    private void createCommit(String revision, Integer revisionTime, Boolean isProcessed)
    {
        // An existing registration is left as it is, so registering a commit already ignored, or
        // ignoring one already registered, changes nothing.
        SCRegistration existing = getSmartCommit(revision, revisionTime);
        if(existing == null)
        {
            SCRegistration smartCommitRegistration = ao.create(SCRegistration.class);

            smartCommitRegistration.setProcessed(isProcessed);
            smartCommitRegistration.setRevision(revision);
            smartCommitRegistration.setRevisionTime(revisionTime);
            // Ignored commits start as processed with result IGNORED; registered ones start
            // unprocessed with result NOT_PROCESSED.
            smartCommitRegistration.setResult(
                    isProcessed ?
                            SCRegistration.Result.IGNORED :
                            SCRegistration.Result.NOT_PROCESSED);
            smartCommitRegistration.save();
        }
    }
}
