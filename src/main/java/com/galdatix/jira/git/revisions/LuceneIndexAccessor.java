/*
 * Lucene index access by directory name: a search borrows a reader, wraps it with
 * createIndexSearcher and ends with releaseIndexReader, while writing goes through the shared
 * writer of each directory. getIndexReader reports an index it cannot read as a
 * CorruptedIndexException.
 */
package com.galdatix.jira.git.revisions;

import com.galdatix.jira.git.exception.internal.CorruptedIndexException;

import java.io.File;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;

/**
 * Shared access to the plugin's Lucene indexes. Directories are named relative to the plugin index
 * root; every reader taken with getIndexReader must be given back with releaseIndexReader.
 */
public interface LuceneIndexAccessor {

	IndexReader getIndexReader(String directory) throws CorruptedIndexException;

	IndexSearcher createIndexSearcher(IndexReader reader);

	void releaseIndexReader(IndexReader indexReader);

	/**
	 * One writer per directory, kept open and shared; create=true starts an empty index.
	 */
	IndexWriter getIndexWriter(String directory, boolean create);

	boolean indexDirectoryExists(String directory);

	File getIndexDirectory(String directory);

	void dropIndex(String directory);

	/**
	 * Closes every reader and writer; no writer is handed out afterwards.
	 */
	void close();
}
