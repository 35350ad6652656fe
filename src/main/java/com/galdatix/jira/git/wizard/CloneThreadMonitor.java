/*
 * Keys a clone's progress monitor and its final response by the id of the thread running the
 * clone.
 */
package com.galdatix.jira.git.wizard;

import com.galdatix.jira.git.action.repository.CloneProgressMonitor;

public interface CloneThreadMonitor {

    void registerThread(Long id, CloneProgressMonitor progressMonitor);

    CloneProgressMonitor getProgressMonitor(Long id);

    void unregisterThread(Long id); 

    void saveResponse(Long id, CloneProgressInfo r);

    CloneProgressInfo getResponse(Long orCreateOriginalId) ;

}
