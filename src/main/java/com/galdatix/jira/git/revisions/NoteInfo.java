/*
 * Carries one Git note and turns it into and out of a single indexed string. toString joins the
 * namespace, note id and content with line breaks, and FROM_INDEXED splits that text back into an
 * instance that has no commit id. Instances are immutable.
 */
package com.galdatix.jira.git.revisions;

import com.google.common.base.Function;

/**
 * A Git note attached to a commit: the commit it annotates, the id of the note blob, its text and
 * the notes ref (namespace) it lives in, e.g. "refs/notes/commits".
 */
public class NoteInfo {

	/**
	 * Reads the indexed form written by toString(): namespace, note id and content, separated by
	 * the first two line breaks. The commit id is not part of it and stays null.
	 */
	public static final Function<String, NoteInfo> FROM_INDEXED = new Function<String, NoteInfo>() {
		@Override
		public NoteInfo apply(String stored) {
			if (stored == null) {
				return null;
			}
			// The limit of 3 keeps line breaks inside the content:
			// "refs/notes/commits\nabc\nline1\nline2" gives the content "line1\nline2".
			String[] parts = stored.split("\n", 3);
			String namespace = parts[0];
			// Text without any line break yields only the namespace, with a null note id and empty
			// content.
			String noteId = parts.length > 1 ? parts[1] : null;
			String content = parts.length > 2 ? parts[2] : "";
			return new NoteInfo(null, noteId, content, namespace);
		}
	};

	private final String commitId;
	private final String noteId;
	private final String content;
	private final String namespace;

	public NoteInfo(String commitId, String noteId, String content, String namespace) {
		this.commitId = commitId;
		this.noteId = noteId;
		this.content = content;
		this.namespace = namespace;
	}

	public String getCommitId() {
		return commitId;
	}

	public String getNoteId() {
		return noteId;
	}

	public String getContent() {
		return content;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * The indexed form: namespace, note id and content on their own lines. The index looks notes
	 * up by this exact text.
	 */
	@Override
	public String toString() {
		return namespace + "\n" + noteId + "\n" + content;
	}
}
