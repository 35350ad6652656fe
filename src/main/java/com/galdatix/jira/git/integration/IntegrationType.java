/*
 * Lists the supported repository sources and sorts them into groups. Every constant except
 * FILESPACE reports itself as external. Each external constant maps to a grouping key: GitLab
 * kinds map to GITLAB and GitHub, TFS and VSTS kinds map to GITHUB. FILESPACE maps to null. Static
 * helpers test for the GitLab, private-GitLab and Microsoft kinds.
 */
package com.galdatix.jira.git.integration;

public enum IntegrationType {
    GITLAB {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public IntegrationType transformToGroupingKey() {
            return MERGE_REQUESTS_GROUP;
        }
    },
    GITLAB_SERVER {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public IntegrationType transformToGroupingKey() {
            return MERGE_REQUESTS_GROUP;
        }
    },
    /**
     * The only constant that keeps the default isExternal of false and has no grouping key.
     */
    FILESPACE {
        @Override
        public IntegrationType transformToGroupingKey() {
            return null;
        }
    },
    GITHUB {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public IntegrationType transformToGroupingKey() {
            return PULL_REQUESTS_GROUP;
        }
    },
    GITHUB_SERVER {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public IntegrationType transformToGroupingKey() {
            return PULL_REQUESTS_GROUP;
        }
    },
    TFS_SERVER {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public IntegrationType transformToGroupingKey() {
            return PULL_REQUESTS_GROUP;
        }
    },
    VSTS {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public IntegrationType transformToGroupingKey() {
            return PULL_REQUESTS_GROUP;
        }
    };

    /**
     * Plain string, not an enum constant. It is the map key of the legacy GitLab entry in the
     * properties holder, and getIntegrationType maps it back to GITLAB_SERVER.
     */
    public static final String GITLAB_SERVER_LEGACY = "GITLAB_SERVER_LEGACY";
    /**
     * These constants are read only inside method bodies at call time, when the enum is fully
     * initialised.
     */
    private static final IntegrationType MERGE_REQUESTS_GROUP = GITLAB;
    private static final IntegrationType PULL_REQUESTS_GROUP = GITHUB;

    public boolean isExternal() {
        return false;
    }

    abstract public IntegrationType transformToGroupingKey();

    /**
     * A null argument gives false, because equals is called on the constants.
     */
    public static boolean isGitLab(IntegrationType type) {
        return GITLAB.equals(type) || GITLAB_SERVER.equals(type);
    }

    public static boolean isPrivateGitLab(IntegrationType type) {
        return GITLAB_SERVER.equals(type);
    }

    public static boolean isMicrosoft(IntegrationType type) {
        return TFS_SERVER.equals(type) || VSTS.equals(type);
    }
}
