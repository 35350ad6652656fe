/*
 * Base for search result builders that ignore the hit count, so only processDocument is left to
 * implement.
 */
package com.galdatix.jira.git.revisions;

/**
 * A result builder that needs only the documents, not the number of hits.
 */
public abstract class SimpleSearchResultBuilder implements SearchResultBuilder {

	@Override
	public void setTotalHits(int number) {
		// not needed
	}
}
