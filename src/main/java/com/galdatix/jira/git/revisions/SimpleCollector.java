/*
 * Lucene collector that gathers the matching document numbers of a search and ignores scores. Each
 * segment's local number is shifted by its docBase into an index-wide one, so doc 3 in a segment
 * starting at 100 is stored as 103.
 */
package com.galdatix.jira.git.revisions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

public class SimpleCollector extends Collector {

    private int docBase;
    private Set<Integer> docs = new HashSet<Integer>();

    public void setScorer(Scorer scorer) {
        // nothing to do
    }

    /**
     * Hits go into a set, so their arrival order does not matter.
     */
    public boolean acceptsDocsOutOfOrder() {
        return true;
    }

    public void collect(int doc) {
        docs.add(doc + docBase);
    }

    public void setNextReader(IndexReader reader, int docBase) {
        this.docBase = docBase;
    }

    public Set<Integer> getDocs() {
        return Collections.unmodifiableSet(docs);
    }
}
