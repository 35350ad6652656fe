/*
 * Gives every registered Git manager whose init date is missing the current time as its init date.
 * It keeps no completion flag and takes no lock; once every date is set, repeated calls change
 * nothing.
 */
package com.galdatix.jira.git.migration;

import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.GitManagerRegistry;

import java.util.Date;

import org.apache.log4j.Logger;

public class MigrationFrom2_6_28 implements Migration {
    private static final Logger log = Logger.getLogger(MigrationFrom2_6_28.class);

    private final GitManagerRegistry registry;

    public MigrationFrom2_6_28(GitManagerRegistry registry) {
        this.registry = registry;
    }

    /**
     * The deprecation warnings silenced here come from calls made inside this method.
     */
    @SuppressWarnings("deprecation")
	public void migrateIfNeeded() {
        if (log.isDebugEnabled()) {
            log.debug("updateRepositoriesInitDates()");
        }

        for (GitManager gitManager : registry.getGitManagerList()) {
            if (gitManager.getInitDate() == null) {
                if (log.isDebugEnabled()) {
                    log.debug("updating init date for repo: " + gitManager.getDisplayName());
                }

                gitManager.setInitDate(new Date());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("updateRepositoriesInitDates() success");
        }
    }
}
