/*
 * Caches Lucene index readers and writers by full index path, which is the plugin index root from
 * IndexPathManager joined to a subdirectory name. Readers are shared between threads:
 * getIndexReader records the calling thread's id against the reader it returns, and
 * releaseIndexReader removes that record. A reader is closed only once it is out of the readers
 * map and has no thread recorded, so each getIndexReader call must be paired with a
 * releaseIndexReader. Cached readers are dropped when their lifetime has passed, and stale ones
 * are reopened. Writers are created lazily, one per path, and are refused after close().
 */
package com.galdatix.jira.git.revisions;

import com.atlassian.core.exception.InfrastructureException;
import com.atlassian.jira.config.util.IndexPathManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.galdatix.jira.git.exception.internal.CorruptedIndexException;
import com.galdatix.jira.git.exception.internal.LuceneWriterAlreadyClosedException;
import com.galdatix.jira.git.utils.Clock;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class DefaultLuceneIndexAccessor implements LuceneIndexAccessor {

	/**
	 * 121 * 60 * 1000 = 7,260,000 ms; the public constructor uses this as the reader lifetime.
	 */
	private static final long INDEX_READER_LIFETIME_MSEC = 121 * 60 * 1000L; // 121 min in milliseconds

	private static Logger log = Logger.getLogger(DefaultLuceneIndexAccessor.class);
	
	/**
	 * Holds the current reader for each path; replaced readers are removed from here before they
	 * can be closed.
	 */
	private final Map<String, IndexReader> readers = new ConcurrentHashMap<String, IndexReader>();
	private final Map<String, IndexWriter> writers = new ConcurrentHashMap<String, IndexWriter>();
	/**
	 * Set-valued, so a thread that gets the same reader twice is recorded once, and a single
	 * release clears its record.
	 */
	private final SetMultimap<IndexReader, Long> readerThreadUsage = Multimaps.synchronizedSetMultimap(HashMultimap.<IndexReader, Long>create());
	
	private final IndexPathManager indexPathManager;
	private final Clock clock;
	
	private final long indexReaderLifetimeMsec;
	/**
	 * Starting at 0 makes the first reader request run a reset, which stamps the current clock
	 * time.
	 */
	private volatile Long lastRecreationTime = new Long(0);
	/**
	 * Set by close() so that getIndexWriter refuses to open new writers from then on.
	 */
	private volatile boolean hasBeenClosed = false;
	
	public DefaultLuceneIndexAccessor(IndexPathManager indexPathManager, Clock clock) {
		this(indexPathManager, clock, INDEX_READER_LIFETIME_MSEC);
	}
	
	/**
	 * Lets tests pass a short reader lifetime, paired with a controllable Clock.
	 */
	@VisibleForTesting
	protected DefaultLuceneIndexAccessor(IndexPathManager indexPathManager, Clock clock, long indexReaderLifetimeMsec) {
		this.indexPathManager = indexPathManager;
		this.clock = clock;
		this.indexReaderLifetimeMsec = indexReaderLifetimeMsec; 
	}
	
	@Override
	public IndexReader getIndexReader(String path) throws CorruptedIndexException {
		path = getIndexPath(path);		
		synchronized(readers) {
			try {
	    		// Runs before the lookup so that an expired cached reader is removed and a fresh
	    		// one is opened below.
	    		resetIndexReadersEveryNMilliseconds(indexReaderLifetimeMsec);
				IndexReader indexReader = readers.get(path);
				if (indexReader != null) {
					if (indexReader.isCurrent()) {
						registerUsage(indexReader);
						return indexReader;
					} else {
						// reopen returns the same instance if nothing changed; otherwise the old
						// reader is released for this thread and is closed only if no other thread
						// still holds it.
						IndexReader newIndexReader = indexReader.reopen(); 
						if (newIndexReader != indexReader) {
							readers.put(path, newIndexReader);
							releaseIndexReader(indexReader);
						}
						registerUsage(newIndexReader);
						return newIndexReader;
					}
				}
				// No cached reader: open one on the filesystem directory and cache it.
				indexReader = IndexReader.open(getDirectory(path));
				readers.put(path, indexReader);
				registerUsage(indexReader);
				return indexReader;
			} catch (IOException ex) {
				// Drops the cached entry so the next call tries a fresh open instead of reusing a
				// failing reader.
				readers.remove(path);
				throw new CorruptedIndexException(ex);
			}
		}
	}
	
	@Override
	public IndexSearcher createIndexSearcher(IndexReader reader) {
		return new IndexSearcher(reader);
	}

	@Override
	public void releaseIndexReader(IndexReader indexReader) {
		// Holding the readers lock keeps getIndexReader from handing out this reader while it is
		// being closed.
		synchronized(readers) {
			unregisterUsage(indexReader);
			closeReaderIfUnused(indexReader);
		}
	}
	
	private void registerUsage(IndexReader indexReader) {
		readerThreadUsage.put(indexReader, Thread.currentThread().getId());
	}
	
	private void unregisterUsage(IndexReader indexReader) {
		readerThreadUsage.remove(indexReader, Thread.currentThread().getId());
	}
	
	private void closeReaderIfUnused(IndexReader indexReader) {
		// A reader is closed only when it is neither cached nor recorded for any thread.
		if (!readers.containsValue(indexReader) && !readerThreadUsage.containsKey(indexReader)) {
			try {
				indexReader.close();
			} catch (IOException e) {
				throw new InfrastructureException(e);
			}
		}
	}

	@Override
	public IndexWriter getIndexWriter(String path, boolean create) {
		path = getIndexPath(path);
        try {
        	// Lock-free fast path. The check is repeated under the lock so that two threads can't
        	// open separate writers on one path.
        	IndexWriter writer = writers.get(path);
	        if (writer != null) {
	            return writer;
	        } 
	        
	        synchronized(writers) {
	        	writer = writers.get(path);
	        	if (writer == null) {
		        	if (hasBeenClosed) {
		        		log.info("Add-on has been interrupted.");
		        		throw new LuceneWriterAlreadyClosedException();
		        	}
	        		
		        	IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_32,  new StandardAnalyzer(Version.LUCENE_32));
					// create=true starts an empty index over any existing one; otherwise the index
					// is opened for appending or created if it is absent.
					config.setOpenMode(create ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
	                writer = new IndexWriter(getDirectory(path) , config);
	        		writers.put(path, writer);
	        	}
	        	
	        	return writer;
	        }
        } catch (LuceneWriterAlreadyClosedException e) {
    		throw e;
        } catch (Exception e) {
            writers.remove(path);
            throw new InfrastructureException(e);
        }
	}
	
	private Directory getDirectory(String path) throws IOException {
        return FSDirectory.open(new File(path));
    }
	
	private String getIndexPath(String directory) {
        String indexPath = null;
        // When the root is not set, the returned path is null.
        String rootIndexPath = indexPathManager.getPluginIndexRootPath();
        if (rootIndexPath != null) {
            indexPath = rootIndexPath +
                System.getProperty("file.separator") + 
                directory;
        } else {
        	log.warn("At the moment the root index path of jira is not set, so we can not form an index path for the git plugin."); 
        }
        return indexPath;
    }
	
	@Override
	public boolean indexDirectoryExists(String directory) {
		try	{
			// With a null path the File constructor throws, and that is reported as false.
			File file = new File(getIndexPath(directory));
			return file.exists();
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public File getIndexDirectory(String directory) {
		return new File(getIndexPath(directory));
	}
	    
	@Override
	public void dropIndex(String directory) {
		String path = getIndexPath(directory);
        File indexDir = new File(path);
        if (indexDir.exists()) {
            log.warn("Cleaning up " + path);
            // Files are deleted first. The cached reader is then unmapped and released under the
            // lock, and the writer is closed. Its mapping is removed even if close fails.
            FileUtils.deleteQuietly(indexDir);
     		synchronized(readers) {
     			IndexReader reader = readers.remove(path);
     			if (null != reader) {
     				releaseIndexReader(reader);
     			}
     		}

        	IndexWriter writer = writers.get(path);
        	if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    log.error("Can't close index writer", ex);
                } finally {
                    writers.remove(path);
                }
        	}
        }
	}
	
	@Override
	public void close() {
		// Set before anything is closed, so concurrent getIndexWriter calls fail instead of
		// opening new writers.
		hasBeenClosed = true;
		
		synchronized(readers) {
			// A zero timeout forces the reset whenever the clock has moved past the last reset.
			// Readers still held by threads stay open until those threads release them.
			resetIndexReadersEveryNMilliseconds(0);
			readers.clear();
		}

		// Each writer is closed on its own, and errors are only logged, so one failure does not
		// stop the rest.
		for (Map.Entry<String, IndexWriter> it : writers.entrySet()) {
		    final IndexWriter writer = it.getValue();
		    try {
				writer.close();
			} catch (Throwable e) {
				log.error("DefaultLuceneIndexAccessor.closeWriters error", e);
			}
		}

		writers.clear();
		
		log.warn("Debug info: DefaultLuceneIndexAccessor.close():" +
				" readers.size = " + readers.size() +
				" writers.size = " + writers.size() +
				" readerThreadUsage.size = " + readerThreadUsage.size());
	}
	
	private void resetIndexReadersEveryNMilliseconds(long timeoutInMsecs) {
		// Example: with lifetime 7,260,000, last reset 0 and now 10,000,000, the gap exceeds the
		// lifetime, so readers are reset and lastRecreationTime becomes 10,000,000.
		if (clock.getCurrentMilliseconds() - lastRecreationTime > timeoutInMsecs) {
			if (clock.getCurrentMilliseconds() - lastRecreationTime > timeoutInMsecs) {
				lastRecreationTime = clock.getCurrentMilliseconds();
				// Each reader is taken out of the map before closeReaderIfUnused, otherwise
				// containsValue would keep it open.
				Iterator<Map.Entry<String, IndexReader>> it = readers.entrySet().iterator();				
				while (it.hasNext()) {
					IndexReader reader = it.next().getValue();
					it.remove();
					closeReaderIfUnused(reader);
				}
			}
		}
	}
}
