/*
 * Checks, once the plugin lifecycle starts, that the file-info Lucene index can still be opened.
 * If the index directory exists, a reader is opened only as a probe. A CorruptedIndexException is
 * logged and the whole index directory is dropped. Any reader that did open is released again.
 */
package com.galdatix.jira.git.updates;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.galdatix.jira.git.exception.internal.CorruptedIndexException;
import com.galdatix.jira.git.revisions.FilesInfoIndexManagerImpl;
import com.galdatix.jira.git.revisions.LuceneIndexAccessor;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;

public class FileInfoCleanUpTask implements LifecycleAware {

	private static Logger log = Logger.getLogger(FilesInfoIndexManagerImpl.class);
	private LuceneIndexAccessor luceneIndexAccessor;
	
	public FileInfoCleanUpTask(LuceneIndexAccessor luceneIndexAccessor) {
		this.luceneIndexAccessor = luceneIndexAccessor;
	}

	@Override
	public void onStart() {
		final String dirname = "jira-git-files";
		if (luceneIndexAccessor.indexDirectoryExists(dirname)) {
    		IndexReader reader = null;
    		try {
    			// Opening the reader only checks that the index is readable
    			reader = luceneIndexAccessor.getIndexReader(dirname);
    		} catch (CorruptedIndexException cie) {
    			log.error("Error opening file info index", cie);
    			// The return runs before the finally block, where reader is still null, so nothing
    			// is released on this path.
    			luceneIndexAccessor.dropIndex(dirname);
    			return;
    		} finally {
				// Reader stays null when opening threw, so only a reader that actually opened is
				// handed back.
				if (reader != null) {
					luceneIndexAccessor.releaseIndexReader(reader);
				}
			}
		}
	}
}
