// Stand-in for Jira's SearcherInformation: a searcher's id, name key, field and indexers.
package com.atlassian.jira.issue.search.searchers.information;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.util.List;

public interface SearcherInformation<T> {

    String getId();

    String getNameKey();

    T getField();

    List<FieldIndexer> getRelatedIndexers();
}
