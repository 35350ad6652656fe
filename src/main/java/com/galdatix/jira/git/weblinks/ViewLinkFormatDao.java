/*
 * Declares storage of a repository's view link format, keyed by repository id. Save and delete
 * report success as a boolean, and read may return null.
 */
package com.galdatix.jira.git.weblinks;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ViewLinkFormatDao {
    static final String WEB_LINKING_FOLDER="weblinking";


    public boolean save(@Nonnull ViewLinkFormat viewLinkFormat, @Nonnull Integer repoId);

    @Nullable
    public ViewLinkFormat read(@Nonnull Integer repoId);

    public boolean delete(Integer repoId);
}
