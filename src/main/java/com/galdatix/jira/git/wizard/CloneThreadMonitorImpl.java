/*
 * Holds the monitors and responses in two maps keyed by thread id, so the clone thread can write
 * them while other threads read them.
 */
package com.galdatix.jira.git.wizard;

import com.galdatix.jira.git.action.repository.CloneProgressMonitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CloneThreadMonitorImpl implements CloneThreadMonitor {

    private static Logger log = Logger.getLogger(CloneThreadMonitorImpl.class);

    /**
     * Synchronized wrappers lock each single get, put or remove, because registration and lookups
     * happen on different threads.
     */
    Map<Long, CloneProgressMonitor> monitorMap = Collections.synchronizedMap(new HashMap<Long, CloneProgressMonitor>());
    Map<Long, CloneProgressInfo> responseMap = Collections.synchronizedMap(new HashMap<Long, CloneProgressInfo>());

    public void registerThread(Long id, CloneProgressMonitor progressMonitor) {
        monitorMap.put(id, progressMonitor);
    }
    
    public CloneProgressMonitor getProgressMonitor(Long id) {
        return monitorMap.get(id);
    }

    /**
     * Both entries go together, so after this the saved response can no longer be fetched.
     */
    public void unregisterThread(Long id) {
        monitorMap.remove(id);
        responseMap.remove(id);
    }

    public void saveResponse(Long id, CloneProgressInfo r) {
        responseMap.put(id, r);
    }

    /**
     * Returns null until saveResponse has run for this id, or after unregisterThread.
     */
    public CloneProgressInfo getResponse(Long id) {
        return responseMap.get(id);
    }

}
