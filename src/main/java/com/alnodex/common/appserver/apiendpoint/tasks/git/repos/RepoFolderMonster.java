/*
 * Locates a repository's pieces by fixed names: the id comes from the repository's folder, and the
 * description file is looked up under a fixed name inside that folder. A missing file is reported
 * as an IndexerException rather than returned as null.
 */
package com.alnodex.common.appserver.apiendpoint.tasks.git.repos;

import com.alnodex.common.indexer.IndexerException;
import com.alnodex.common.indexer.smartfolders.SmartFile;
import com.alnodex.common.indexer.smartfolders.SmartFolder;

import javax.annotation.Nonnull;

/**
 * Naming rules of the repository folders inside a source folder: each repository has a folder
 * named by its id, holding the repository's description in "repo.auto.json".
 */
public class RepoFolderMonster {

    @Nonnull
    public static final String REPO_AUTO_JSON = "repo.auto.json";

    /**
     * The id of the repository kept in repoFolder: the folder's name. A source folder that is
     * itself the only repository folder (PlainSmartFolder) gives its own name.
     */
    @Nonnull
    public static String getRepoId(@Nonnull SmartFolder sourceFolder, @Nonnull SmartFolder repoFolder) {
        return repoFolder.getName();
    }

    /**
     * The description file of the repository; it must exist.
     */
    @Nonnull
    public static SmartFile getRepoAutoJson(@Nonnull SmartFolder repoFolder) throws IndexerException {
        final SmartFile repoFile = new SmartFile(repoFolder, REPO_AUTO_JSON);
        // The check is done here so callers can read the returned file without an existence check
        // of their own; the message names the folder that was searched.
        if (!repoFile.exists()) {
            throw new IndexerException("No " + REPO_AUTO_JSON + " in " + repoFolder);
        }
        return repoFile;
    }
}
