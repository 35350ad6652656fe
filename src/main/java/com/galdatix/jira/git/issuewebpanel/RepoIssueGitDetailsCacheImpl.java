/*
 * Caches one repository's branch info, tag lists and tags topology, and every public method is
 * synchronized on the instance. Branch info and tag lists sit in two LFUCache instances that share
 * one set of settings. invalidateIfNeeded compares a digest of the current tag map and the main
 * branch tip with the values seen on earlier calls, and drops only what those changes can affect.
 */
package com.galdatix.jira.git.issuewebpanel;

import com.alnodex.common.util.collection.LFUCache;
import com.google.common.annotations.VisibleForTesting;
import com.galdatix.jira.git.TagsTopology;
import com.galdatix.jira.git.rest.issuewebpanel.BranchInfo;
import com.galdatix.jira.git.rest.issuewebpanel.TagsInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoIssueGitDetailsCacheImpl implements RepoIssueGitDetailsCache {
	private static Logger log = LoggerFactory.getLogger(IssueGitDetailsServiceImpl.class);

	private static final int SIZE = 1000;
	private static final int EVICTION_PERCENTAGE = 25;
	/**
	 * 24*3600 seconds is one day; the constructor multiplies it by 1000 so it is passed in
	 * milliseconds.
	 */
	private static final long EVICTION_SECONDS = 24*3600;

	private LFUCache<String, TagsInfo> tagsCache;
	private LFUCache<String, BranchInfo> branchesCache;
	/**
	 * Holds its own clone of the topology; null until one is put, and again after invalidation.
	 */
	private TagsTopology tagsTopologyCache;
	/**
	 * Digest of the tag map from the last invalidateIfNeeded call; null before the first call.
	 */
	private String previousMd5;
	/**
	 * Main branch tip id recorded when the branch cache was last cleared; kept branch entries are
	 * valid only against this tip.
	 */
	private String masterBranchId;

	public RepoIssueGitDetailsCacheImpl() {
		// eviction factor is passed as a fraction of the cache size
		tagsCache    = new LFUCache<String, TagsInfo>(SIZE, EVICTION_PERCENTAGE / 100F, EVICTION_SECONDS * 1000);
		branchesCache = new LFUCache<String, BranchInfo>(SIZE, EVICTION_PERCENTAGE / 100F, EVICTION_SECONDS * 1000);
	}

	@VisibleForTesting
	Set<String> getBranchCacheDetails() {
		return branchesCache.keySet();
	}

	@Override
	synchronized public TagsTopology getTagsTopology() {
		// Returns a clone rather than the stored object, and putTagsTopology stores a clone too,
		// so the caller's copy and the cached one are separate objects.
		return tagsTopologyCache == null ? null : tagsTopologyCache.clone();
	}

	@Override
	synchronized public void putTagsTopology(TagsTopology topology) {
		this.tagsTopologyCache = topology.clone();
	}

	@Override
	synchronized public TagsInfo getTags(Set<String> jiraIssueKeys, int tagsNumber) {
		String key = calcTagsCacheUID(jiraIssueKeys, tagsNumber);
		TagsInfo res = tagsCache.get(key);
        log.debug("[getTags]: tagsCache.size = {}, branchesCache.size = {}, key = {}, res = {}", tagsCache.size(), branchesCache.size(), key, res);
		return res;
	}

	@Override
	synchronized public void putTags(Set<String> jiraIssueKeys, int tagsNumber, TagsInfo object) {
		String key = calcTagsCacheUID(jiraIssueKeys, tagsNumber);
		tagsCache.put(key, object);
        log.debug("[putTags]: tagsCache.size = {}, branchesCache.size = {}, key = {}", tagsCache.size(), branchesCache.size(), key);
	}

	private String calcTagsCacheUID(Set<String> jiraIssueKeys, int tagsNumber) {
        // Sorting makes the key independent of set iteration order: keys {B-2, A-1} with limit 5
        // give A-1~B-2~5.
        Set<String> orderedJiraIssueKeys = new TreeSet<>();
		orderedJiraIssueKeys.addAll(jiraIssueKeys);
		return StringUtils.join(orderedJiraIssueKeys, '~') + '~' + String.valueOf(tagsNumber);
	}

	@Override
	synchronized public void invalidateFully() {
		tagsCache.clear();
		branchesCache.clear();
		tagsTopologyCache = null;
        log.debug("[invalidateFully]");
    }


	@Override
	synchronized public BranchInfo getBranchInfo(String branch) {
		return branchesCache.get(branch);
	}

	@Override
	synchronized public void putBranchInfo(String branch, BranchInfo value) {
		branchesCache.put(branch, value);
	}

	@Override
	synchronized public void invalidateIfNeeded(String masterBranch, Map<String, String> branches, Map<String, String> tags) {
		String md5 = calcTagsMd5(tags);
		// Tag results and the topology are dropped on the first call and whenever the tag digest
		// differs from the previous one.
		if (previousMd5 != null && !previousMd5.equals(md5) || previousMd5 == null) {
			tagsCache.clear();
			tagsTopologyCache = null;
		}
		previousMd5 = md5;

		// If the main tip matches the recorded one, only entries whose cached commit id is missing
		// or differs from the branch's current tip are removed. A branch absent from the map gets
		// a null lookup and is removed. Otherwise, including the first call, all branch entries
		// are cleared, because their ahead/behind counts are relative to main, and the new tip is
		// recorded.
		if (masterBranchId != null && masterBranchId.equals(branches.get(masterBranch))) {
			// Keys are collected first and removed after the loop, so the cache is not changed
			// while its key set is iterated.
			Set<String> entriesToRemove  = new HashSet<String>();
			Set<String> cachedBranches = branchesCache.keySet();
			for (String key : cachedBranches) {
				BranchInfo info = branchesCache.getWithoutCheck(key);
				if (info == null || info.getCommitId() == null || !info.getCommitId().equals(branches.get(key))) {
					entriesToRemove.add(key);
				}
			}
			for (String key : entriesToRemove) {
				branchesCache.remove(key);
			}
		} else {
			branchesCache.clear();
			masterBranchId = branches.get(masterBranch);
		}
	}

	/**
	 * Turns the tag map into a decimal digest string. Entries become name~id and are sorted so
	 * that map order does not matter; each is fed to MD5 in turn, and the digest bytes are read as
	 * a non-negative BigInteger.
	 */
	private String calcTagsMd5(Map<String, String> tags) {

		List<String> sortedTags = new ArrayList<>();

		for (Map.Entry<String, String> tag : tags.entrySet()) {
			sortedTags.add(tag.getKey() + '~' + tag.getValue());
		}
		Collections.sort(sortedTags);

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for ( String tagNameHash : sortedTags ) {
				md.update(tagNameHash.getBytes());
			}
			byte[] md5Bytes = md.digest();

			BigInteger bigInt = new BigInteger(1,md5Bytes);
			return bigInt.toString();
		}
		catch(NoSuchAlgorithmException ex) {
			return "";
		}
	}



}
