package com.galdatix.jira.git.revisions;

import org.apache.lucene.document.Document;

/**
 * Receives the documents found by a search, one at a time.
 */
public interface SearchResultBuilder {

	/**
	 * @return true when the document was taken as a result; only taken documents count towards a
	 *         limit on the number of results.
	 */
	boolean processDocument(Document doc);

	/**
	 * Called once before the documents, with the number of hits found.
	 */
	void setTotalHits(int number);
}
