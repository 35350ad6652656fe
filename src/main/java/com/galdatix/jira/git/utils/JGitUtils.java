package com.galdatix.jira.git.utils;

import org.eclipse.jgit.storage.file.WindowCacheConfig;

public class JGitUtils {

    /**
     * Installs a JGit window cache limited to the given number of open pack files.
     */
    public static void setupJGitWindowCache(int maxOpenPackFiles) {
        // install replaces JGit's shared window cache for the whole JVM, not only for one
        // repository.
        WindowCacheConfig winConfig = new WindowCacheConfig();
        winConfig.setPackedGitOpenFiles(maxOpenPackFiles);
        winConfig.install();
    }
}
