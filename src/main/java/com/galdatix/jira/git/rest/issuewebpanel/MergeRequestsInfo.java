/*
 * Groups merge requests into lists keyed by the string form of each request's panel grouping key,
 * for JSON output in the issue panel.
 */
package com.galdatix.jira.git.rest.issuewebpanel;

import com.galdatix.jira.git.compatibility.CompatibilityRateLimitingLogger;
import com.galdatix.jira.git.exception.internal.InternalGitPluginErrorException;
import com.galdatix.jira.git.integration.model.MergeRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MergeRequestsInfo {
	@XmlTransient
	private static final CompatibilityRateLimitingLogger logger = new CompatibilityRateLimitingLogger(MergeRequestsInfo.class);
	
	/**
	 * Filled once in the constructor. Each list keeps the order the requests had in the input
	 * list.
	 */
	private Map <String, List<MergeRequest>> mergeRequests = new HashMap<String, List<MergeRequest>>();
	
	/**
	 * A null list throws NullPointerException in the loop.
	 */
	public MergeRequestsInfo(List<MergeRequest> mergeRequestsList) {
		groupByLocalizationHeader(mergeRequestsList, mergeRequests);
	}
	
	
	public Map<String, List<MergeRequest>> getMergeRequests() {
		return mergeRequests;
	}

	public void setMergeRequests(Map<String, List<MergeRequest>> mergeRequests) {
		this.mergeRequests = mergeRequests;
	}

	private static void groupByLocalizationHeader(List<MergeRequest> mergeRequestsList, Map<String, List<MergeRequest>> mergeRequests) {
        for (MergeRequest mergeRequest : mergeRequestsList) {
        	// A request whose grouping key cannot be computed is logged and left out, while the
        	// rest are still grouped.
        	try {
	            String integrationTypeLabel = mergeRequest.getIssueWebPanelGroupingKey().transformToGroupingKey().toString();
	            // The first request with a new key creates its list, and later requests with the
	            // same key append to it.
	            List<MergeRequest> list = mergeRequests.get(integrationTypeLabel);
	            if (list == null) {
	                list = new LinkedList<MergeRequest>();
	                mergeRequests.put(integrationTypeLabel, list);
	            }
	            list.add(mergeRequest);
        	} catch (InternalGitPluginErrorException ex) {
                // The message adds the pull-request index folder for the request's repository id,
                // to help locate the failing data.
                logger.error(ex.getMessage() + " Pull requests index folder is <jira-home>/caches/indexes/plugins/jira-git-pull-requests/" + mergeRequest.getRepoId());
            }
        }
    }
}
