// Stand-in for Jira's FieldIndexer: adds a field's values of an issue to the issue's Lucene document.
package com.atlassian.jira.issue.index.indexers;

import com.atlassian.jira.issue.Issue;

import org.apache.lucene.document.Document;

public interface FieldIndexer {

    String getId();

    String getDocumentFieldId();

    boolean isFieldVisibleAndInScope(Issue issue);

    void addIndex(Document doc, Issue issue);
}
